package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PushupSoundEffectsFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as enabled; only a stored false turns sounds off.
        downstream.emit(value[PUSHUP_SOUND_EFFECTS] ?: true)
    }
}
