package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * No range check on hour or minute; both are always written.
 */
internal fun MutablePreferences.writeUsualTime(hour: Int, minute: Int) {
    this[USUAL_HOUR] = hour
    this[USUAL_MINUTE] = minute
}
