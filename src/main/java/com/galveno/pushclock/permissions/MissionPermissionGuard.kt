package com.galveno.pushclock.permissions

import android.content.Context
import android.util.Log

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.galveno.pushclock.alarm.ActiveAlarmManager
import com.galveno.pushclock.data.AlarmStore
import com.galveno.pushclock.models.Alarm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The guard's own DataStore file. */
private val Context.guardDataStore by preferencesDataStore(name = "mission_permission_guard")

/** Ids of alarms that were switched off automatically for a missing permission. */
private val AUTO_DISABLED_KEY = stringSetPreferencesKey("permission_auto_disabled_alarms")

class MissionPermissionGuard(
    private val context: Context,
    private val alarmStore: AlarmStore,
    private val permissions: PermissionsStatusStore,
    private val activeAlarm: ActiveAlarmManager,
) {
    /** Entitlement gate. While false, reconcile does nothing. */
    val isEntitled = MutableStateFlow(false)

    @Volatile private var loaded = false
    // SupervisorJob keeps one failed launch, such as a write or sweep, from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val _autoDisabledIds = MutableStateFlow<Set<String>>(emptySet())

    /** Alarm ids this guard has auto-disabled. */
    val autoDisabledIds: StateFlow<Set<String>> = _autoDisabledIds.asStateFlow()

    init {
        scope.launch { ensureLoaded() }
    }

    fun blockingPermissions(alarm: Alarm): Set<MissionPermission> =
        requiredPermissions(alarm)
            .filterTo(LinkedHashSet()) { permissions.state(it.appPermission()) == PermissionState.DENIED }

    /** The denied permissions of an alarm the guard auto-disabled; empty for any other alarm. */
    fun needsPermissionFix(alarm: Alarm): Set<MissionPermission> {
        // Alarms disabled by the user or never touched by the guard report nothing, even with
        // denied permissions.
        if (alarm.id in _autoDisabledIds.value) return blockingPermissions(alarm)
        return emptySet()
    }

    /** Runs the sweep. Returns the ids it auto-disabled (empty on no-op). */
    suspend fun reconcile(reason: ReconcileReason): List<String> {
        mutex.withLock {
            if (!isEntitled.value) return emptyList()
            // Skip the whole sweep while an alarm is firing.
            if (activeAlarm.isAlarmActive) return emptyList()

            ensureLoaded()
            permissions.refresh()
            // One read up front; no suspending read inside the mutate block.
            val alarms = alarmStore.alarms.value
            val activeId = activeAlarm.activeAlarmId.value
            val guard = _autoDisabledIds.value.toMutableSet()
            val disabled = mutableListOf<String>()
            var restoredCount = 0

            for (a in alarms) {
                // The alarm tracked as active is never toggled, even if its permissions are
                // denied.
                if (a.id == activeId) continue
                val satisfied = blockingPermissions(a).isEmpty()
                if (a.isEnabled && !satisfied) {
                    alarmStore.setEnabled(a.id, enabled = false)
                    guard.add(a.id)
                    disabled.add(a.id)
                } else if (!a.isEnabled && a.id in guard && satisfied) {
                    alarmStore.setEnabled(a.id, enabled = true)
                    guard.remove(a.id)
                    restoredCount++
                }
                // Any other alarm is left alone.
            }
            // Drop guard ids for alarms that no longer exist (deleted).
            guard.retainAll(alarms.mapTo(LinkedHashSet()) { it.id })
            // Writes only when the set changed, so a sweep that toggles nothing costs no DataStore
            // write.
            if (guard != _autoDisabledIds.value) persist(guard)
            if (disabled.isNotEmpty() || restoredCount > 0) {
                Log.i(
                    TAG,
                    "sweep reason=$reason disabled=${disabled.size} restored=$restoredCount held=${guard.size}",
                )
            }
            // Holds only ids newly disabled in this sweep; restored alarms are counted in the log
            // only.
            return disabled
        }
    }

    /** Re-syncs alarms with the permission states after the permissions sheet was shown or resumed. */
    suspend fun refreshGuard() {
        reconcile(ReconcileReason.PERMISSIONS_SHEET)
    }

    fun reconcileAsync(reason: ReconcileReason) {
        // The list of disabled ids is discarded here.
        scope.launch { reconcile(reason) }
    }

    /** Removes one guard id so reconcile stops auto-restoring that alarm. */
    suspend fun forget(alarmId: String) {
        mutex.withLock {
            ensureLoaded()
            val current = _autoDisabledIds.value
            if (alarmId in current) persist(current - alarmId)
        }
    }

    /** Test-only: clear all guard ids. NOT for production use. */
    suspend fun clearClaimsForTesting() {
        mutex.withLock {
            ensureLoaded()
            if (_autoDisabledIds.value.isNotEmpty()) persist(emptySet())
        }
    }

    private suspend fun ensureLoaded() {
        // Runs from init and again under the mutex; after the first completed read it returns at
        // once.
        if (loaded) return
        val prefs = context.guardDataStore.data.first()
        // With no stored key, the in-memory set keeps its current value rather than being reset.
        prefs[AUTO_DISABLED_KEY]?.let { _autoDisabledIds.value = it }
        loaded = true
    }

    private fun persist(ids: Set<String>) {
        // Publish to the in-memory StateFlow synchronously so any reconcile that follows on the
        // same mutex sees the new state. DataStore writes lag behind; the StateFlow is the truth
        // of the moment. The DataStore write is fire-and-forget.
        _autoDisabledIds.value = ids
        scope.launch {
            context.guardDataStore.edit { it[AUTO_DISABLED_KEY] = _autoDisabledIds.value }
        }
    }

    private companion object {
        const val TAG = "MissionPermissionGuard"
    }
}
