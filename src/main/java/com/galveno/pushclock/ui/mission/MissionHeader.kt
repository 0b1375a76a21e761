/*
 * Draws the centered, translated app title at the top of a mission screen, pushed below the status
 * bar plus a fixed gap, in a caller-chosen color that defaults to the theme's on-background color.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType

/**
 * Fixed gap added beneath the status-bar inset.
 */
val MissionHeaderTopPadding: Dp = 40.dp

@Composable
fun MissionHeader(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onBackground,
) {
    // The caller's modifier wraps outside; the status-bar inset is applied before the top padding,
    // so the 40 dp gap starts below the system bar.
    Text(
        text = tr("PUSHCLOCK"),
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = MissionHeaderTopPadding),
        color = color,
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
        style = AppType.heading,
    )
}
