package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PendingAccountCreationCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key yields false rather than skipping the emission.
        downstream.emit(value[PENDING_ACCOUNT_CREATION] ?: false)
    }
}
