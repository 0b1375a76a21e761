package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Replaces any stored value and only changes the preferences object passed in.
 */
public suspend fun setLastKnownEntitledEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[LAST_KNOWN_ENTITLED] = value
}
