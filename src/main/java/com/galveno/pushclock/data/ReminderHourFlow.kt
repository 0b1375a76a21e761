package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the reminder hour (default: 21).
class ReminderHourFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect runs a separate upstream collection; no value is cached here.
        upstream.collect(ReminderHourCollector(collector))
    }
}
