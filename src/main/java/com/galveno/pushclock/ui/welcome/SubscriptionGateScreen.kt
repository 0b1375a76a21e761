/*
 * Draws a full-screen subscription gate: app icon, title, tagline, three check-marked feature
 * rows, a five-star row, and a bottom stack of actions. Two weighted spacers share the leftover
 * height. This centres the icon-to-stars block and pushes the actions to the bottom edge. The
 * screen holds no state. Each button just calls the lambda it was given, and every visible string
 * passes through tr before display.
 */
package com.galveno.pushclock.ui.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.shadowSoft

/**
 * One shape is used for both the shadow and the clip, so the shadow outline matches the rounded
 * corners of the clipped icon.
 */
private val AppIconSquircle = RoundedCornerShape(22.dp)

/** Accent color taken from the face of the theme's call-to-action blue. */
private val BrandBlue: Color
    /**
     * The getter is composable because it reads AppTheme.current, so the colour is looked up again
     * on each access inside composition and follows theme changes. It cannot be read outside a
     * composable.
     */
    @Composable get() = AppTheme.current.ctaBlue.face

/**
 * Gate screen promoting a subscription, with actions to view plans, restore purchases, restore the
 * account's backup or switch account.
 */
@Composable
fun SubscriptionGateScreen(
    onViewPlans: () -> Unit,
    onRestore: () -> Unit,
    onRestoreAccount: () -> Unit = {},
    onSwitchAccount: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onDevSkip: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onDevWelcome: () -> Unit = {},
) {
    // The safe-drawing insets are applied first and the 24dp side padding sits inside them, so
    // content clears system bars and cutouts plus 24dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one below the stars each take an equal share of the remaining
        // height. If the content is taller than the screen, both collapse to zero.
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.ic_launcher_logo),
            contentDescription = null,
            modifier = Modifier
                .size(96.dp)
                .shadowSoft(shape = AppIconSquircle)
                .clip(AppIconSquircle),
        )
        Spacer(Modifier.height(24.dp))
        Text(
            text = tr("Get PushClock"),
            style = AppType.title.copy(fontSize = 30.sp),
            textAlign = TextAlign.Center,
        )
        // The tagline is separated from the title by its own 8dp top padding rather than a Spacer.
        Text(
            text = tr("Join PushClock to finally stop snoozing."),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = AppType.body,
        )
        Spacer(Modifier.height(28.dp))
        // The extra 8dp here stacks with the outer 24dp, so the feature rows start 32dp from each
        // screen edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            FeatureRow(tr("Missions you can't snooze your way out of"))
            FeatureRow(tr("Push-ups, squats, math, memory & more"))
            FeatureRow(tr("Unlimited alarms"))
        }
        Spacer(Modifier.height(24.dp))
        StarRatingBadge()
        Spacer(Modifier.weight(1f))
        // Actions are spaced 8dp apart and end 24dp above the safe-drawing bottom inset.
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ThreeDButton(
                text = tr("View Plans"),
                onClick = onViewPlans,
                variant = ThreeDButtonVariant.Ink,
            )
            TextButton(onClick = onRestore, modifier = Modifier.fillMaxWidth()) {
                Text(tr("Restore Purchases"))
            }
            // With the default empty lambda, this button and Switch Account are still shown and
            // clickable but do nothing when the caller omits the handler.
            TextButton(onClick = onRestoreAccount, modifier = Modifier.fillMaxWidth()) {
                Text(tr("Restore Account"))
            }
            TextButton(onClick = onSwitchAccount, modifier = Modifier.fillMaxWidth()) {
                Text(tr("Switch Account"))
            }
        }
    }
}

@Composable
private fun FeatureRow(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 24dp circle around a 16dp icon leaves a 4dp ring of the 12%-alpha brand tint on
        // every side.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(BrandBlue.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                tint = BrandBlue,
                modifier = Modifier.size(16.dp),
            )
        }
        Text(text, style = AppType.body)
    }
}

/** Inline 5-star rating badge (Material Icons Star). */
@Composable
private fun StarRatingBadge() {
    // Gold is read from the current theme once per composition of the badge and shared by all five
    // stars.
    val gold = com.galveno.pushclock.ui.theme.AppTheme.current.goldDeep
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The five 20dp stars with four 2dp gaps make the badge 5×20 + 4×2 = 108dp wide.
        repeat(5) { Icon(Icons.Filled.Star, contentDescription = null, tint = gold, modifier = Modifier.size(20.dp)) }
    }
}
