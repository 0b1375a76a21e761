package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value; the key is set even when unchanged.
 */
public suspend fun setMissionAlarmSoundEnabledEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[MISSION_ALARM_SOUND] = value
}
