package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value; false is stored, not treated as removal.
 */
private class SetDevShowSkipButtonEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DEV_SHOW_SKIP_BUTTON] = value
    }
}
