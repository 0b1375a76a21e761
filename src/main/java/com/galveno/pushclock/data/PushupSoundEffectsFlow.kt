package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences

/** Observe [PUSHUP_SOUND_EFFECTS] (defaults to true when unset). */
class PushupSoundEffectsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    /**
     * Each collect re-subscribes upstream; cancelling the collector also cancels that
     * subscription.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(PushupSoundEffectsFlowCollector(collector))
    }
}
