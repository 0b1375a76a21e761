/*
 * Holds two shared composable lambdas for the exercise mission: a 24 dp white help icon with a
 * translated content description, and a white skip-button label whose RowScope receiver means it
 * runs inside a Row.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr

internal object ExerciseMissionLambdas {
    /**
     * The white tint is fixed here, not read from MaterialTheme, so the icon keeps this color
     * whatever color scheme is active.
     */
    internal val helpIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = tr("Help"),
            tint = Color.White,
            modifier = Modifier.size(24.dp)
        )
    }

    // Label of the dev-only skip button.
    internal val skipButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = "Skip (dev)",
            color = Color.White
        )
    }
}
