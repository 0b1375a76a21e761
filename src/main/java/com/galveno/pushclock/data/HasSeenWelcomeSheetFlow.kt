package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Preferences 흐름을 HAS_SEEN_WELCOME_SHEET 값의 흐름으로 변환.
 */
class HasSeenWelcomeSheetFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Values are not deduplicated; every source emission produces one Boolean.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(HasSeenWelcomeSheetCollector(collector))
    }
}
