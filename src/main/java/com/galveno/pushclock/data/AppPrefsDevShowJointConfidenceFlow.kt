package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsDevShowJointConfidenceFlow(
    private val flow: Flow<Preferences>,
): Flow<Boolean> {
    /**
     * Each collector gets its own upstream subscription and its own emission sequence.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AppPrefsDevShowJointConfidenceFlowCollector(collector))
    }
}
