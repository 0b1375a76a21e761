package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the reminder minute (default: 0).
class ReminderMinuteFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // A new collector per collect call; upstream errors reach the caller unchanged.
        upstream.collect(ReminderMinuteCollector(collector))
    }
}
