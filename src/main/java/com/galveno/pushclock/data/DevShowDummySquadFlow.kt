package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences

/** Observe [DEV_SHOW_DUMMY_SQUAD] (defaults false if unset). */
class DevShowDummySquadFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    /**
     * Cold flow: every collect subscribes to upstream again with its own fresh collector.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(DevShowDummySquadFlowCollector(collector))
    }
}
