package com.galveno.pushclock.permissions

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.galveno.pushclock.alarm.AlarmScheduler
import com.galveno.pushclock.alarm.canUseFullScreenIntent
import com.galveno.pushclock.analytics.AnalyticsService

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds the current state of every app permission and alarm capability and publishes them as
 * flows.
 *
 * The alarm maps to several independent settings (exact-alarm / full-screen / notifications),
 * rolled up into a single alarm state.
 *
 * Ever-asked flags are mirrored to DataStore so a neutral `NOT_DETERMINED` can still promote to
 * `DENIED` once the user has been asked and denied a runtime permission.
 */
class PermissionsStatusStore(private val context: Context) {

    /**
     * refresh() runs here off the main thread, so DataStore reads and the permission checks happen
     * on IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val scheduler = AlarmScheduler(context)

    private val askedMirror = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var loaded = false

    /**
     * Declared after scheduler and askedMirror because property initializers run in order and
     * computeStates() reads both. The mirror is still empty here, so asked-but-denied permissions
     * read NOT_DETERMINED until the init refresh.
     */
    private val _states = MutableStateFlow(computeStates())
    val states: StateFlow<Map<AppPermission, PermissionState>> = _states.asStateFlow()

    private val _alarmCapabilities = MutableStateFlow(computeCapabilities())
    val alarmCapabilities: StateFlow<Map<AlarmCapability, PermissionState>> =
        _alarmCapabilities.asStateFlow()

    // Emits each time `refresh()` sees the alarm state go from GRANTED to anything else.
    private val _alarmPermissionRevoked = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val alarmPermissionRevoked: SharedFlow<Unit> = _alarmPermissionRevoked.asSharedFlow()

    // The alarm overall state as of the last `refresh()`; null before the first one.
    private var lastAlarmState: PermissionState? = null

    /**
     * The first refresh() sets lastAlarmState from null, so no revocation is emitted at startup.
     */
    init {
        // Read the persisted ever-asked set back in, then re-derive the states.
        scope.launch {
            ensureLoaded()
            refresh()
        }
    }

    /** Loads the persisted ever-asked set once. */
    suspend fun ensureLoaded() {
        // Two concurrent first calls can both read the store; adding the same strings to a set
        // twice is harmless.
        if (loaded) return
        val prefs = context.permissionsDataStore.data.first()
        prefs[EVER_ASKED_KEY]?.let { askedMirror.addAll(it) }
        loaded = true
    }

    /** Persist that a runtime permission has been asked once (so unanswered can read as denied). */
    fun markAsked(permission: String) {
        // add() returns false for a permission already recorded, which skips a redundant write.
        if (!askedMirror.add(permission)) return
        // Each write replaces the whole persisted set, so the copy is taken inside the edit: edits
        // run one at a time, and the last one holds every asked permission. This does not
        // refresh(); callers re-derive states themselves.
        scope.launch { context.permissionsDataStore.edit { it[EVER_ASKED_KEY] = askedMirror.toSet() } }
    }

    private fun hasEverAsked(permission: String) = permission in askedMirror

    /**
     * Test/debug only — forget which runtime permissions have been asked. Clears the memory mirror
     * at once, removes the persisted set in the background, and re-derives the states.
     */
    fun clearAskedForTesting() {
        askedMirror.clear()
        scope.launch {
            context.permissionsDataStore.edit { it.remove(EVER_ASKED_KEY) }
        }
        // Re-derives at once from the cleared mirror without waiting for the persisted removal.
        refresh()
    }

    fun state(permission: AppPermission): PermissionState =
        _states.value[permission] ?: PermissionState.NOT_DETERMINED

    /**
     * FULL_SCREEN_INTENT is absent below API 34, so it reads GRANTED there.
     */
    fun capabilityState(capability: AlarmCapability): PermissionState =
        _alarmCapabilities.value[capability] ?: PermissionState.GRANTED

    /** Re-derive and publish every state, then report them as analytics user properties. */
    fun refresh() {
        // Computed once and reused, so the published capabilities and the ALARMS roll-up come from
        // the same reading.
        val capabilities = computeCapabilities()
        _alarmCapabilities.value = capabilities
        val newStates = computeStates(capabilities)
        _states.value = newStates

        // Signal the GRANTED → not-GRANTED transition of the alarm state.
        val alarmState = newStates[AppPermission.ALARMS] ?: PermissionState.NOT_DETERMINED
        val previous = lastAlarmState
        lastAlarmState = alarmState
        if (previous == PermissionState.GRANTED && alarmState != PermissionState.GRANTED) {
            // With no collector the signal is dropped; a slow collector keeps at most one pending.
            _alarmPermissionRevoked.tryEmit(Unit)
        }
        reportUserProperties(newStates, capabilities)
    }

    /**
     * A runtime permission's state: granted wins; an un-granted permission that was never asked reads
     * NOT_DETERMINED — once asked and not granted it reads DENIED.
     */
    private fun runtimeState(manifestPermission: String, granted: Boolean): PermissionState = when {
        granted -> PermissionState.GRANTED
        !hasEverAsked(manifestPermission) -> PermissionState.NOT_DETERMINED
        else -> PermissionState.DENIED
    }

    private fun computeCapabilities(): Map<AlarmCapability, PermissionState> {
        val map = mutableMapOf<AlarmCapability, PermissionState>()
        // Un-granted exact alarms read DENIED.
        map[AlarmCapability.EXACT_ALARM] =
            if (scheduler.canScheduleExact()) PermissionState.GRANTED else PermissionState.DENIED
        // Below API 33 notifications have no runtime prompt, so un-granted reads DENIED.
        map[AlarmCapability.NOTIFICATIONS] =
            if (hasNotificationPermission(context)) PermissionState.GRANTED
            else if (Build.VERSION.SDK_INT < 33) PermissionState.DENIED
            else runtimeState("android.permission.POST_NOTIFICATIONS", granted = false)
        // Below API 34 the capability is left out of the map, so the roll-up ignores it.
        if (Build.VERSION.SDK_INT >= 34) {
            map[AlarmCapability.FULL_SCREEN_INTENT] =
                if (canUseFullScreenIntent(context)) PermissionState.GRANTED else PermissionState.DENIED
        }
        return map
    }

    private fun computeStates(
        capabilities: Map<AlarmCapability, PermissionState> = computeCapabilities(),
    ): Map<AppPermission, PermissionState> {
        val map = mutableMapOf<AppPermission, PermissionState>()
        // GRANTED only when every capability is granted; DENIED if any is denied; else NOT_DETERMINED.
        map[AppPermission.ALARMS] = rollUp(capabilities.values)
        map[AppPermission.CAMERA] = runtimeState(
            Manifest.permission.CAMERA,
            hasPermission(context, Manifest.permission.CAMERA),
        )
        map[AppPermission.MICROPHONE] = runtimeState(
            Manifest.permission.RECORD_AUDIO,
            hasPermission(context, Manifest.permission.RECORD_AUDIO),
        )
        // Either location grant counts, but the asked flag is keyed on the coarse permission only,
        // so markAsked must use that name.
        map[AppPermission.LOCATION] = runtimeState(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION),
        )
        return map
    }

    /**
     * Worked example: {GRANTED, DENIED, GRANTED} gives DENIED, and {GRANTED, NOT_DETERMINED} gives
     * NOT_DETERMINED. An empty collection would read GRANTED.
     */
    private fun rollUp(capabilities: Collection<PermissionState>): PermissionState = when {
        capabilities.all { it.isGranted } -> PermissionState.GRANTED
        capabilities.any { it == PermissionState.DENIED } -> PermissionState.DENIED
        else -> PermissionState.NOT_DETERMINED
    }

    /** Opens the general app-settings page. */
    fun openSystemSettings() = openAppSettings(context)

    /** Opens the settings screen that fixes the given capability. */
    fun openFix(capability: AlarmCapability) {
        when (capability) {
            AlarmCapability.EXACT_ALARM -> openExactAlarmSettings(context)
            AlarmCapability.NOTIFICATIONS -> openAppNotificationSettings(context)
            AlarmCapability.FULL_SCREEN_INTENT -> openFullScreenIntentSettings(context)
        }
    }

    private fun reportUserProperties(
        states: Map<AppPermission, PermissionState>,
        capabilities: Map<AlarmCapability, PermissionState>,
    ) {
        // Keys are added only for entries present; full_screen_intent_permission is missing below
        // API 34.
        val properties = buildMap<String, String> {
            states[AppPermission.ALARMS]?.let { put("alarm_permission", it.analyticsValue) }
            states[AppPermission.CAMERA]?.let { put("camera_permission", it.analyticsValue) }
            states[AppPermission.MICROPHONE]?.let { put("microphone_permission", it.analyticsValue) }
            capabilities[AlarmCapability.NOTIFICATIONS]?.let { put("notification_permission", it.analyticsValue) }
            capabilities[AlarmCapability.EXACT_ALARM]?.let { put("exact_alarm_permission", it.analyticsValue) }
            capabilities[AlarmCapability.FULL_SCREEN_INTENT]?.let {
                put("full_screen_intent_permission", it.analyticsValue)
            }
        }
        AnalyticsService.shared.setUserPropertiesIfChanged(properties)
    }

}

/**
 * The top-level delegate keeps one DataStore per process for this file name, as DataStore
 * requires.
 */
private val Context.permissionsDataStore by preferencesDataStore(name = "permissions")

// Runtime permissions asked at least once (so an un-granted one reads DENIED, not NOT_DETERMINED).
private val EVER_ASKED_KEY = stringSetPreferencesKey("permission_ever_asked")
