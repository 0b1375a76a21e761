package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsDevOnboardingStartIndexFlow(
    private val flow: Flow<Preferences>,
): Flow<Int> {
    /**
     * Every collection starts a new upstream subscription; one Int per preferences emission.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(AppPrefsDevOnboardingStartIndexFlowCollector(collector))
    }
}
