package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HasSeenWelcomeSheetCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Before the flag is first written, this emits false.
        downstream.emit(value[HAS_SEEN_WELCOME_SHEET] ?: false)
    }
}
