package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecommendedCardDismissedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false (not dismissed); unchanged values are re-emitted too.
        downstream.emit(value[RECOMMENDED_CARD_DISMISSED] ?: false)
    }
}
