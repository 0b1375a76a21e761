package com.galveno.pushclock.ui.screens

import androidx.compose.ui.graphics.Color

internal object SleepPalette {
    val Indigo = Color(0xFF5856D6)
    val BarTop = Color(0xFF8C73F2)
    val BarBottom = Color(0xFF4D8CF2)
    val BarTopMuted = Color(0xFF7366D9)
    /**
     * Alpha 0xA6 (166 of 255, about 65%) makes this colour partly transparent.
     */
    val BarBottomMuted = Color(0xA64D80D9)
}
