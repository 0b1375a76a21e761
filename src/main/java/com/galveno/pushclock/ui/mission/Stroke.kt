/*
 * Pairs a drawing color with the Path that is stroked in it.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

internal class Stroke(val color: Color, val path: Path)
