package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Replaces any stored flag and only changes the preferences object passed in.
 */
public suspend fun setHasRequestedAlarmAccessEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[HAS_REQUESTED_ALARM_ACCESS] = value
}
