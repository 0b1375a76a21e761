package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the string as given, without checking it against known values.
 */
internal fun MutablePreferences.setAppearance(value: String) {
    this[APPEARANCE] = value
}
