package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsDevShowSkipButtonFlow(
    private val flow: Flow<Preferences>,
): Flow<Boolean> {
    /**
     * Suspends until the upstream preferences flow completes or the caller is cancelled.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AppPrefsDevShowSkipButtonFlowCollector(collector))
    }
}
