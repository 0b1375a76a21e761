package com.galveno.pushclock

import android.view.View
import androidx.core.view.WindowCompat

fun applyBarAppearance(activity: MainActivity, view: View, barsDark: Boolean) {
    // Status and navigation bars always share one appearance, chosen by barsDark.
    val controller = WindowCompat.getInsetsController(activity.window, view)
    // Dark bars get light glyphs; otherwise dark glyphs.
    controller.isAppearanceLightStatusBars = !barsDark
    controller.isAppearanceLightNavigationBars = !barsDark
}
