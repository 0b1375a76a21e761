package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes false explicitly; this edit never deletes the key.
 */
private class SetHasDismissedBackupCardEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[HAS_DISMISSED_BACKUP_CARD] = value
    }
}
