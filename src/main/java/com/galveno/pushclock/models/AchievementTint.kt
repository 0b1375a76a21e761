/*
 * Chooses how an achievement tile is coloured: one system tint, or a gradient across listed
 * colours.
 */
package com.galveno.pushclock.models

import androidx.compose.ui.graphics.Color
import com.galveno.pushclock.ui.theme.SystemTint

/** Accent tint for an achievement tile. */
sealed interface AchievementTint {
    data class Solid(val tint: SystemTint) : AchievementTint
    data class Gradient(val colors: List<Color>) : AchievementTint
}
