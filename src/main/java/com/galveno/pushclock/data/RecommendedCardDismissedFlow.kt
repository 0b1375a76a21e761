package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the recommended card dismissed flag (default: not dismissed).
class RecommendedCardDismissedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Cold flow: every collect runs its own upstream collection through a new collector.
        upstream.collect(RecommendedCardDismissedCollector(collector))
    }
}
