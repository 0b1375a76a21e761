/*
 * Bundles an icon, a line of text and a color into one tip.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tip(
    val icon: ImageVector,
    val text: String,
    val color: Color,
)
