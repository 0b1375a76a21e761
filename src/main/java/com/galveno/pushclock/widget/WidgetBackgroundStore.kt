/*
 * Persists the single widget background choice as its id string. On read, a missing or unknown id
 * maps to SUNRISE through byId.
 */
package com.galveno.pushclock.widget

import android.content.Context
import androidx.core.content.edit

/**
 * One chosen background shared by every widget.
 * Default [WidgetBackgroundOption.FALLBACK].
 */
object WidgetBackgroundStore {

    private const val KEY = "widget.nextAlarmBackground"

    fun read(context: Context): WidgetBackgroundOption =
        WidgetBackgroundOption.byId(WidgetSharedStore.prefs(context).getString(KEY, null))

    fun write(context: Context, option: WidgetBackgroundOption) {
        WidgetSharedStore.prefs(context).edit { putString(KEY, option.id) }
    }
}
