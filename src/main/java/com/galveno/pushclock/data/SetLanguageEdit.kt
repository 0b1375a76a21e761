package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The tag is stored exactly as given, with no format check.
 */
public suspend fun setLanguageEdit(preferences: MutablePreferences, tag: String) {
    preferences[LANGUAGE] = tag
}
