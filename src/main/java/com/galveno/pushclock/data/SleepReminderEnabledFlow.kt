package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Preferences 흐름을 SLEEP_REMINDER_ENABLED 값의 흐름으로 변환.
 */
class SleepReminderEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Nothing runs until collected, and each collector reads source separately.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SleepReminderEnabledCollector(collector))
    }
}
