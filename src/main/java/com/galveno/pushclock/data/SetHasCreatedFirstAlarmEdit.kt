package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the value as given, so false is written rather than removed.
 */
private class SetHasCreatedFirstAlarmEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[HAS_CREATED_FIRST_ALARM] = value
    }
}
