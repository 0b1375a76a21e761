package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * rawValue is stored verbatim; nothing here parses or validates it.
 */
private class SetFirstAlarmSoundEdit(
    private val rawValue: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[FIRST_ALARM_SOUND] = rawValue
    }
}
