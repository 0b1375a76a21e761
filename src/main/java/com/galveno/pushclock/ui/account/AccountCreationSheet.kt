/*
 * Shows a full-height bottom sheet asking the user to create an account, then hands control to one
 * callback. Sign-in success and the skip button both go through dismissAnimated, which hides the
 * sheet before calling it, while a swipe or outside-tap dismissal calls it directly through the
 * scaffold.
 */
package com.galveno.pushclock.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.screens.settings.SheetScaffold
import com.galveno.pushclock.ui.theme.AppType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Account creation sheet: app icon, "Create an account", the benefit rows, provider buttons,
 * then a text "Skip for now".
 *
 * [onContinue] is invoked when the sheet is dismissed, and after an auth action or a skip once
 * the sheet has been hidden.
 */
@Composable
fun AccountCreationSheet(onContinue: () -> Unit) {
    // Skipping the partially expanded state opens the sheet fully, so hiding goes straight from
    // expanded to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The scope is tied to this composition, so leaving composition cancels any hide still
    // running.
    val scope = rememberCoroutineScope()

    SheetScaffold(
        onDismiss = onContinue,
        sheetState = sheetState,
    ) {
        // Scroll comes before padding, so the 8 dp top gap scrolls with the content on short
        // screens.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clip comes before background, so the black fill gets the same 22 dp corners; a null
            // description marks the icon as decorative.
            Image(
                painter = painterResource(R.drawable.app_icon_preview_blue),
                contentDescription = null,
                modifier = Modifier.size(96.dp).clip(RoundedCornerShape(22.dp)).background(Color.Black),
            )
            // Fixed-size boxes serve as vertical spacers between sections.
            Box(Modifier.size(20.dp))
            Text(
                tr("Create an account"),
                style = AppType.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            Box(Modifier.size(24.dp))
            AccountBenefitRows()
            Box(Modifier.size(28.dp))
            AccountAuthButtons(
                onSignedIn = { dismissAnimated(scope, sheetState, onContinue) },
            )
            Box(Modifier.size(4.dp))
            // Skipping takes the same path as a sign-in, so onContinue fires only after the hide
            // animation.
            TextButton(onClick = { dismissAnimated(scope, sheetState, onContinue) }, content = skipForNowButtonContent)
        }
    }
}

/** Hides the sheet with its animation, then calls [onFinished]. */
private fun dismissAnimated(scope: CoroutineScope, sheetState: SheetState, onFinished: () -> Unit) {
    // invokeOnCompletion also runs when the job is cancelled, so onFinished is still called if the
    // hide is interrupted.
    scope.launch { sheetState.hide() }.invokeOnCompletion { onFinished() }
}
