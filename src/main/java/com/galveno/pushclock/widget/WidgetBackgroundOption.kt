package com.galveno.pushclock.widget

import androidx.annotation.DrawableRes
import com.galveno.pushclock.R

/**
 * A widget background the user can choose: four sky arts. The widget
 * draws [art] as its background drawable when it renders.
 */
enum class WidgetBackgroundOption(val id: String, @DrawableRes val art: Int, val displayName: String) {
    /**
     * The id strings are what gets stored; changing one resets that saved choice to the fallback.
     */
    SUNRISE("sunrise", R.drawable.sky_background_sunrise, "Sunrise"),
    NIGHT("night", R.drawable.sky_background_night, "Night"),
    DAYLIGHT("daylight", R.drawable.sky_background_daylight, "Daylight"),
    AURORA("aurora", R.drawable.sky_background_aurora, "Aurora");

    companion object {
        /**
         * Null or unrecognised ids resolve to SUNRISE, so a read never fails.
         */
        fun byId(id: String?): WidgetBackgroundOption =
            entries.find { it.id == id } ?: SUNRISE

        /** Used when no or an unknown background id is stored. */
        val FALLBACK = SUNRISE
    }
}
