/*
 * Opens the one private preferences file shared by every widget store, going through the
 * application context whichever context the caller passes.
 */
package com.galveno.pushclock.widget

import android.content.Context
import android.content.SharedPreferences

/**
 * Shared preferences file the widgets read from.
 */
object WidgetSharedStore {

    private const val FILE_NAME = "pushclock_widgets"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}
