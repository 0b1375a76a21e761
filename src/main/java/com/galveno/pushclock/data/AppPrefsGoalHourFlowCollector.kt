package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsGoalHourFlowCollector(
    private val collector: FlowCollector<Int>,
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits 7 when GOAL_HOUR is absent, once per preferences update, even if unchanged.
        collector.emit((value[GOAL_HOUR] ?: 7))
    }
}
