package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsDevOnboardingStartIndexFlowCollector(
    private val collector: FlowCollector<Int>,
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing DEV_ONBOARDING_START_INDEX yields 0; repeated equal values are not filtered.
        collector.emit((value[DEV_ONBOARDING_START_INDEX] ?: 0))
    }
}
