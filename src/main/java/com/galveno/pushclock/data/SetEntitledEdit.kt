package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the flag as given; false is stored instead of clearing the key.
 */
private class SetEntitledEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[ENTITLED] = value
    }
}
