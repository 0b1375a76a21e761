package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RemindersMasterEnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key means enabled; the other flags here default to false.
        downstream.emit(value[REMINDERS_MASTER_ENABLED] ?: true)
    }
}
