/*
 * Builds the welcome screen as one full-screen column: a language menu at the top right, an
 * animation, the headline and subtitle, a row of stars, then a group of actions pinned to the
 * bottom. The screen keeps no state of its own. Each button only calls back into the caller, and
 * the sign-in area is drawn from the three optional parameters on every recomposition.
 */
package com.galveno.pushclock.ui.welcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.components.LanguageMenu
import com.galveno.pushclock.ui.components.LottieAnimationBox
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType

/**
 * A null onSignIn hides the sign-in control entirely, whatever isSigningIn says. When onSignIn is
 * set, isSigningIn swaps the button for a spinner, so it cannot be tapped again while a sign-in is
 * running. A non-null signInMessage is shown above the primary button.
 */
@Composable
fun WelcomeScreen(
    onBuildPlan: () -> Unit,
    onSignInFolder: () -> Unit,
    onTriggerPaywall: () -> Unit,
    onSignIn: (() -> Unit)? = null,
    isSigningIn: Boolean = false,
    signInMessage: String? = null,
) {
    // safeDrawingPadding comes before the horizontal padding, so the 24dp is added inside the
    // system-bar and cutout insets rather than overlapping them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            LanguageMenu()
        }

        LottieAnimationBox(
            resId = R.raw.sleepy,
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp),
        )

        Spacer(Modifier.height(72.dp))

        // The headline overrides both fontSize and lineHeight of largeTitle, so a wrapped headline
        // keeps a 46sp line pitch for its 40sp text.
        Text(
            text = stringResource(R.string.welcome_headline),
            style = AppType.largeTitle.copy(fontSize = 40.sp, lineHeight = 46.sp),
        )
        Text(
            text = stringResource(R.string.welcome_subtitle),
            style = AppType.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 16.dp),
        )

        Spacer(Modifier.height(16.dp))
        StarRatingBadge()

        // The weighted spacer takes whatever height is left in the outer column, which pushes the
        // action group to the bottom edge. If no height remains, it shrinks to zero.
        Spacer(Modifier.weight(1f))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The message sits inside the spacedBy(16.dp) column, so when it is shown it also adds
            // a 16dp gap above the primary button.
            if (signInMessage != null) {
                Text(
                    text = signInMessage,
                    style = AppType.subtext,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }

            ThreeDButton(
                onClick = onBuildPlan,
                variant = ThreeDButtonVariant.Ink,
            ) {
                Text(stringResource(R.string.welcome_cta))
            }

            if (onSignIn != null) {
                // The spinner replaces the TextButton in the same slot, so the buttons below keep
                // their order while sign-in is in progress.
                if (isSigningIn) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    TextButton(onClick = onSignIn) {
                        Text(stringResource(R.string.acct_sign_in))
                    }
                }
            }

            TextButton(onClick = onTriggerPaywall) {
                Text(stringResource(R.string.app_view_plans))
            }
            // Restores the signed-in account's backup.
            TextButton(onClick = onSignInFolder) {
                // This label is passed to tr as literal text, rather than read from an R.string
                // resource like the other labels on this screen.
                Text(tr("Restore Account"))
            }
        }
    }
}

/**
 * Draws five filled star icons tinted with the theme's goldDeep, spaced 2dp apart.
 * contentDescription is null, so accessibility services treat the stars as decorative and skip
 * them.
 */
@Composable
private fun StarRatingBadge() {
    val theme = AppTheme.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(5) {
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                tint = theme.goldDeep,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
