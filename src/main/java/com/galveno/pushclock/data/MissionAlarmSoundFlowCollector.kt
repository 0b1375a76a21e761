package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MissionAlarmSoundFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as enabled; repeated values are re-emitted, not filtered.
        downstream.emit(value[MISSION_ALARM_SOUND] ?: true)
    }
}
