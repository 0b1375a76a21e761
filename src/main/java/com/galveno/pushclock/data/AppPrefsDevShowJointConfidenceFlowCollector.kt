package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsDevShowJointConfidenceFlowCollector(
    private val collector: FlowCollector<Boolean>,
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absent DEV_SHOW_JOINT_CONFIDENCE yields false; emits on every preferences update, even
        // when another key changed.
        collector.emit((value[DEV_SHOW_JOINT_CONFIDENCE] ?: false))
    }
}
