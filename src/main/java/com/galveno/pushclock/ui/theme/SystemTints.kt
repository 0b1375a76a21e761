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
val AchievementTint.themedColors: List<Color>
    @Composable get() = when (this) {
        is AchievementTint.Solid -> listOf(tint.color)
        is AchievementTint.Gradient -> colors
    }

/** A single representative color — a gradient's middle stop. Flat returns its color. */
val AchievementTint.themedPrimary: Color
    /**
     * Index size / 2: three stops pick the second, four pick the third (index 2). An empty
     * gradient list throws here.
     */
    @Composable get() = when (this) {
        is AchievementTint.Solid -> tint.color
        is AchievementTint.Gradient -> colors[colors.size / 2]
    }
