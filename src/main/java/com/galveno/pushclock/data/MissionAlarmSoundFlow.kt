package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences

/** Observe [MISSION_ALARM_SOUND] (defaults to true when unset). */
class MissionAlarmSoundFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    /**
     * Downstream exceptions propagate out of upstream.collect and end this collection.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(MissionAlarmSoundFlowCollector(collector))
    }
}
