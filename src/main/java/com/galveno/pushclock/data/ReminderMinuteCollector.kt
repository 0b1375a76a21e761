package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReminderMinuteCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as 0, so with the default hour the reminder is 21:00.
        downstream.emit(value[REMINDER_MINUTE] ?: 0)
    }
}
