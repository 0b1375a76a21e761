package com.galveno.pushclock.widget

import android.content.Context

/**
 * The streak widget's data source — the consecutive-days count.
 * A single int, so a plain prefs read/write suffices
 * (no JSON, unlike [NextAlarmSharedStore]).
 */
object StreakSharedStore {

    private const val KEY_STREAK = "widget.currentStreak"

    fun write(context: Context, value: Int) {
        // apply() saves in the background; reads in this process see the new value at once.
        WidgetSharedStore.prefs(context).edit().putInt(KEY_STREAK, value).apply()
    }

    /**
     * Returns 0 until a value is written, so it cannot tell "never written" from a zero streak.
     */
    fun read(context: Context): Int =
        WidgetSharedStore.prefs(context).getInt(KEY_STREAK, 0)
}
