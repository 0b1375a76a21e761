/*
 * Shared corner radius sizes for cards and larger hero surfaces.
 */
package com.galveno.pushclock.ui.theme

import androidx.compose.ui.unit.dp

object Radius {
    val card = 16.dp

    val hero = 24.dp
}
