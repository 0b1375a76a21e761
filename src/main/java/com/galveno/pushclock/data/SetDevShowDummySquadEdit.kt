package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A false value is written explicitly; the key is never removed.
 */
private class SetDevShowDummySquadEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DEV_SHOW_DUMMY_SQUAD] = value
    }
}
