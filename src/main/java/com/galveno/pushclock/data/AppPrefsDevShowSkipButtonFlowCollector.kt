package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsDevShowSkipButtonFlowCollector(
    private val collector: FlowCollector<Boolean>,
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the other boolean flags, an absent DEV_SHOW_SKIP_BUTTON yields true.
        collector.emit((value[DEV_SHOW_SKIP_BUTTON] ?: true))
    }
}
