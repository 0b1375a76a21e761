/*
 * Holds one shared composable lambda that draws a drawing prompt's text as a centered heading,
 * passing the text through tr and coloring it with the theme's onBackground color.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType

/**
 * Kept as an object val, so the lambda is created once and every caller reuses the same instance.
 */
internal object DrawingMissionLambdas {
    // Centered prompt text, limited to two lines.
    internal val promptTextLambda: @Composable (DrawingPrompt) -> Unit = {
        Text(
            text = tr(it.text),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = AppType.heading
        )
    }
}
