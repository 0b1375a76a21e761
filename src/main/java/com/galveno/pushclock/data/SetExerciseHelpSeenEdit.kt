package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * Each kindId gets its own key, e.g. "x" gives "has_seen_help_x"; only ever sets true.
 */
private class SetExerciseHelpSeenEdit(private val kindId: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesKeys.booleanKey("has_seen_help_$kindId")] = true
    }
}
