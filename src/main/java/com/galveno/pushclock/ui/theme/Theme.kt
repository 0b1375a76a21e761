/*
 * Wraps app content in a Material 3 theme chosen by a theme id and dark flag. AppThemeStore
 * resolves them to an AppTheme, which is mapped onto a ColorScheme and also exposed as
 * LocalAppTheme. The resolved theme is written back to the store after each successful
 * composition, so non-composable code can read it. Descendants also get Nunito as their default
 * text font.
 */
package com.galveno.pushclock.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
fun PushClockTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    themeId: String = "classic",
    content: @Composable () -> Unit
) {
    // Resolve the theme id into the concrete active theme.
    val resolved = remember(themeId, darkTheme) { AppThemeStore.resolve(themeId, darkTheme) }
    // Keyed on both inputs, so the scheme is rebuilt only when the resolved theme or the dark flag
    // changes.
    val colorScheme = remember(resolved, darkTheme) { resolved.toColorScheme(darkTheme) }
    // Seed the non-composable store with the resolved theme; SideEffect runs the
    // write after a successful composition.
    androidx.compose.runtime.SideEffect { AppThemeStore.resolved = resolved }
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography
    ) {
        // Nested inside MaterialTheme so that LocalTextStyle.current is the style MaterialTheme
        // supplies, and only its font family is replaced.
        CompositionLocalProvider(
            LocalAppTheme provides resolved,
            // Make Nunito the ambient default font for every Text/TextField.
            // This affects font only — sizes stay whatever each call site sets.
            LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = Nunito),
            content = content
        )
    }
}

private fun AppTheme.toColorScheme(dark: Boolean): ColorScheme {
    // Starting from the library default scheme keeps Material's values for every slot not
    // overridden below.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val textColor = if (dark) IOSLabelDark else IOSLabel
    // Unlike the primary text color, the secondary text color is the same in light and dark mode.
    val secondaryText = IOSSecondaryLabel
    // The three lowest surface containers all reuse the background color, so container surfaces at
    // those levels blend into the page.
    return base.copy(
        primary = accent,
        onPrimary = Color.White,
        secondary = secondaryText,
        onSecondary = Color.White,
        background = background,
        onBackground = textColor,
        surface = surface,
        onSurface = textColor,
        surfaceVariant = elevatedFill,
        onSurfaceVariant = secondaryText,
        error = danger,
        onError = Color.White,
        outline = separator,
        outlineVariant = elevatedFill,
        surfaceContainerLowest = background,
        surfaceContainerLow = background,
        surfaceContainer = background,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = elevatedFill
    )
}
