/*
 * Named accent tints that each pair a light color with a dark one. `resolve` picks between them
 * from a dark flag. `color` supplies that flag from the current app theme, so it can be read only
 * during composition. GREEN uses the same color for both modes.
 */
package com.galveno.pushclock.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

enum class SystemTint(private val light: Color, private val darkValue: Color) {
    BLUE(IOSSystemBlue, IOSSystemBlueDark),
    ORANGE(IOSSystemOrange, IOSSystemOrangeDark),
    RED(IOSSystemRed, IOSSystemRedDark),
    PINK(IOSSystemPink, IOSSystemPinkDark),
    INDIGO(IOSSystemIndigo, IOSSystemIndigoDark),
    TEAL(IOSSystemTeal, IOSSystemTealDark),
    BROWN(IOSSystemBrown, IOSSystemBrownDark),
    PURPLE(IOSSystemPurple, IOSSystemPurpleDark),
    MINT(IOSSystemMint, IOSSystemMintDark),
    CYAN(IOSSystemCyan, IOSSystemCyanDark),
    GREEN(IOSSystemGreen, IOSSystemGreen),
    YELLOW(IOSSystemYellow, IOSSystemYellowDark);

    // Picks the variant matching the current app theme.
    val color: Color
        @Composable get() = resolve(LocalAppTheme.current.dark)

    /**
     * Works outside composition when the caller knows the mode; for example, BLUE.resolve(true)
     * returns IOSSystemBlueDark.
     */
    fun resolve(dark: Boolean): Color = if (dark) darkValue else light
}
