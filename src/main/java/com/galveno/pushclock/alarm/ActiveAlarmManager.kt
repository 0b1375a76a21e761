package com.galveno.pushclock.alarm

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Composition-local carrying the live alarm id; null by default. */
val LocalLiveAlarmId: ProvidableCompositionLocal<String?> = staticCompositionLocalOf { null }

/**
 * App-wide state tracking whether an alarm is currently firing.
 */
class ActiveAlarmManager() {
    /**
     * Holds the id of the alarm that is firing now; null means no alarm is active.
     */
    private val _activeAlarmId = MutableStateFlow<String?>(null)
    val activeAlarmId: StateFlow<String?> = _activeAlarmId.asStateFlow()

    val isAlarmActive: Boolean get() = _activeAlarmId.value != null

    /**
     * Replaces any id already set, so a second alarm takes over; passing null clears the active
     * state.
     */
    fun begin(alarmId: String?) {
        _activeAlarmId.value = alarmId
    }

    fun end(alarmId: String?) {
        // Clears only on a matching id, so ending an older alarm cannot clear a newer one that has
        // begun since.
        if (_activeAlarmId.value == alarmId) _activeAlarmId.value = null
    }

    /** Id of the alarm that still needs the permission walkthrough gate, if any. */
    @Volatile
    private var detourAlarmId: String? = null

    /** Mark an alarm as still requiring the walkthrough entry gate. */
    fun beginPermissionDetour(alarmId: String) {
        detourAlarmId = alarmId
    }

    /** True iff a detour is pending for [alarmId]; the pending detour is
     * cleared when this returns true. */
    fun consumePermissionDetour(alarmId: String): Boolean {
        val was = detourAlarmId == alarmId
        // A detour set for a different id is left pending.
        if (was) detourAlarmId = null
        return was
    }
}
