package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value, so passing false clears the pending state.
 */
public suspend fun setPendingAccountCreationEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[PENDING_ACCOUNT_CREATION] = value
}
