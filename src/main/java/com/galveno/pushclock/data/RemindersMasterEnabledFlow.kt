package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Preferences 흐름을 REMINDERS_MASTER_ENABLED 값의 흐름으로 변환.
 */
class RemindersMasterEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect subscribes to source anew; errors from source pass through unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RemindersMasterEnabledCollector(collector))
    }
}
