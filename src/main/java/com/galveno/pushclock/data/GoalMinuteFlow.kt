package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Preferences 흐름을 목표 분(GOAL_MINUTE) 값의 흐름으로 변환.
 */
class GoalMinuteFlow(private val source: Flow<Preferences>) : Flow<Int> {
    /**
     * Each collect starts a fresh collection of source; nothing is cached or shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(GoalMinuteCollector(collector))
    }
}
