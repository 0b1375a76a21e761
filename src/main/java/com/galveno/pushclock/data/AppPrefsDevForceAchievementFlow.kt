package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsDevForceAchievementFlow(
    private val flow: Flow<Preferences>,
): Flow<Boolean> {
    /**
     * Maps each preferences snapshot to one Boolean; upstream errors reach the caller.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AppPrefsDevForceAchievementFlowCollector(collector))
    }
}
