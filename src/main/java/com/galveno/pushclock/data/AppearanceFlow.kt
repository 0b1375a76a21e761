package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences

/** Observe [APPEARANCE] (defaults to "system" if unset). */
class AppearanceFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<String> {
    /**
     * Each collect starts a separate upstream collection; nothing is shared or cached here.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(AppearanceFlowCollector(collector))
    }
}
