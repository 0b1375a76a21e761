package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * 각 Preferences 에서 GOAL_MINUTE 을 읽어 내보냄. 값이 없으면 0.
 */
class GoalMinuteCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits on every Preferences update, even if unchanged; a missing key gives 0.
        downstream.emit(value[GOAL_MINUTE] ?: 0)
    }
}
