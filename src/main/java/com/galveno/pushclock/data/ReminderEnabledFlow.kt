package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the reminder enabled flag (default: on).
class ReminderEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Wraps the collector per call, so each collect subscribes to upstream independently.
        upstream.collect(ReminderEnabledCollector(collector))
    }
}
