package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value; the key is set even when unchanged.
 */
public suspend fun setHasSeenWelcomeSheetEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[HAS_SEEN_WELCOME_SHEET] = value
}
