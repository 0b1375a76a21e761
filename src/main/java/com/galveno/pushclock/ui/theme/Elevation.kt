package com.galveno.pushclock.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Shared 3D surface depth.
 */
object Elevation {
    /** Depth of 3D surfaces. */
    val depth3D = 6.dp
}
