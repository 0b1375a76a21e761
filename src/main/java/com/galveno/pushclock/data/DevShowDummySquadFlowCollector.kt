package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DevShowDummySquadFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false; every upstream snapshot emits, even when unchanged.
        downstream.emit(value[DEV_SHOW_DUMMY_SQUAD] ?: false)
    }
}
