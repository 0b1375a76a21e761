package com.galveno.pushclock.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.galveno.pushclock.models.AchievementTint

/**
 * Resolves a record's system-color tint to concrete Colors in the current theme
 * context, so callers don't have to pattern-match.
 */

/** The colors to render a record wearing this tint — one flat, or the stops of
 *  a gradient. */
@Composable
fun getThemedColors(tint: AchievementTint): List<Color> = when (tint) {
    is AchievementTint.Solid -> listOf(tint.tint.color)
    is AchievementTint.Gradient -> tint.colors
}

/** A single representative color — a gradient's middle stop. Flat returns its color. */
/**
 * Index size / 2: three stops pick the second, four pick the third (index 2). An empty
 * gradient list throws here.
 */
@Composable
fun getThemedPrimary(tint: AchievementTint): Color = when (tint) {
    is AchievementTint.Solid -> tint.tint.color
    is AchievementTint.Gradient -> tint.colors[tint.colors.size / 2]
}
