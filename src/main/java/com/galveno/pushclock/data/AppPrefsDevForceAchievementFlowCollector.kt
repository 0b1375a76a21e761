package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPrefsDevForceAchievementFlowCollector(
    private val collector: FlowCollector<Boolean>,
): FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent DEV_FORCE_ACHIEVEMENT yields false; every preferences update re-emits, changed
        // or not.
        collector.emit((value[DEV_FORCE_ACHIEVEMENT] ?: false))
    }
}
