package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores index as given, with no range check, so negative values are saved too.
 */
private class SetDevOnboardingStartIndexEdit(
    private val index: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DEV_ONBOARDING_START_INDEX] = index
    }
}
