package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value, so passing false clears a completed state.
 */
public suspend fun setOnboardingCompletedEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[ONBOARDING_COMPLETED] = value
}
