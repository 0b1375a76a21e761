/*
 * Shared spacing steps from 4 to 32 dp, plus a separate screen margin.
 */
package com.galveno.pushclock.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val xs = 4.dp

    val sm = 8.dp

    val md = 12.dp

    val lg = 16.dp

    val xl = 24.dp

    val xxl = 32.dp

    val screenMargin = 20.dp
}
