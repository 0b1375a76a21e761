package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences

/** Observe [LANGUAGE] (defaults to empty if unset). */
class LanguageFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<String> {
    /**
     * Each collect re-subscribes upstream and emits one string per preferences snapshot.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(LanguageFlowCollector(collector))
    }
}
