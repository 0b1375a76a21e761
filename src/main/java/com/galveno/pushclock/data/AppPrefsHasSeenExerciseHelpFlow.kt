package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Whether the help for the given exercise kind has been seen; false when unset.
class AppPrefsHasSeenExerciseHelpFlow(
    private val source: Flow<Preferences>,
    private val kindId: String,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits on every prefs update, even if unchanged; kind id "x" reads has_seen_help_x.
        source.collect { prefs ->
            collector.emit(prefs[booleanKey("has_seen_help_$kindId")] ?: false)
        }
    }
}
