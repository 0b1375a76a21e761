package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsGoalHourFlow(
    private val flow: Flow<Preferences>,
): Flow<Int> {
    /**
     * Each collect subscribes to the upstream preferences flow anew; nothing is cached or shared.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(AppPrefsGoalHourFlowCollector(collector))
    }
}
