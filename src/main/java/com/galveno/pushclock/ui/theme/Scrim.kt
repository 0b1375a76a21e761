/*
 * Translucent black and white overlay colors; the leading hex byte of each sets its opacity.
 */
package com.galveno.pushclock.ui.theme

import androidx.compose.ui.graphics.Color

object Scrim {
    val onMedia: Color = Color(0x66000000)

    val onMediaLight: Color = Color(0x55FFFFFF)

    val onMediaSoft: Color = Color(0x55000000)

    val onMediaHeavy: Color = Color(0x8C000000)
}
