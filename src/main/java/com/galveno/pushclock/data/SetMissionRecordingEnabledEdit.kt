package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Replaces any stored value and only changes the preferences object passed in.
 */
public suspend fun setMissionRecordingEnabledEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[MISSION_RECORDING] = value
}
