package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Preferences 흐름을 PENDING_ACCOUNT_CREATION 값의 흐름으로 변환.
 */
class PendingAccountCreationFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Completes when source completes; cancelling the collector stops source collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(PendingAccountCreationCollector(collector))
    }
}
