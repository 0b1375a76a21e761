package com.galveno.pushclock.permissions

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.galveno.pushclock.ui.rememberContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A request launched by [MissionPreflight.selectIfPermitted], waiting for the system result. */
internal class PendingPreflight(
    val missing: Set<MissionPermission>,
    val onGranted: () -> Unit,
    val onRefused: (Set<MissionPermission>) -> Unit,
)

/**
 * Permission preflight for the mission picker: before a mission method is
 * selected, asks only for the permissions it needs that are still missing.
 */
class MissionPreflight internal constructor(
    private val store: PermissionsStatusStore,
    private val states: Map<AppPermission, PermissionState>,
    private val guard: MissionPermissionGuard,
    private val scope: CoroutineScope,
    private val setPending: (PendingPreflight?) -> Unit,
    private val launch: (Array<String>) -> Unit,
) {
    /** Whether [methodId] is currently permissible given already-granted permissions. */
    fun isPermitted(methodId: String, randomPoolIds: List<String>? = null): Boolean {
        val required = permissionsFor(methodId, randomPoolIds)
        if (required.isEmpty()) return true
        // A permission with no entry in states counts as not granted, since null is not true.
        return required.all { states[it.appPermission()]?.isGranted == true }
    }

    /**
     * If [methodId] needs a currently-missing permission, launches the system
     * request for only the missing ones and defers [onGranted]/[onRefused] to its
     * result. If nothing is missing, [onGranted] fires synchronously and no prompt
     * is shown. If none of the missing permissions can be requested, [onRefused]
     * fires right away.
     */
    fun selectIfPermitted(
        methodId: String,
        randomPoolIds: List<String>? = null,
        onGranted: () -> Unit,
        onRefused: (Set<MissionPermission>) -> Unit,
    ) {
        // Only permissions not yet granted are kept, so the prompt never re-asks for granted
        // access.
        val missing = permissionsFor(methodId, randomPoolIds)
            .filter { states[it.appPermission()]?.isGranted != true }
            .toSet()
        if (missing.isEmpty()) {
            onGranted()
            return
        }
        // Permissions whose manifestPermission() is null are dropped from the request but kept in
        // missing. Their null key never matches in onResult, so they always end up refused.
        val manifestNames = missing
            .mapNotNull { it.appPermission().manifestPermission() }
            .toTypedArray()
        // If nothing can be requested, refuse at once without showing a prompt or setting pending.
        if (manifestNames.isEmpty()) {
            onRefused(missing)
            return
        }
        // Marked as asked before the request is launched.
        manifestNames.forEach { store.markAsked(it) }
        // Must run before launch so that onResult receives this request's missing set and
        // callbacks.
        setPending(PendingPreflight(missing, onGranted, onRefused))
        launch(manifestNames)
    }

    /** Handles the grant result of a request launched by [selectIfPermitted]. */
    internal fun onResult(granted: Map<String, Boolean>, pending: PendingPreflight?) {
        // Refresh the stored status and re-sync alarms with the new permission state.
        store.refresh()
        // Reconcile runs on every result, even with no pending request, and it is asynchronous.
        // The callbacks below do not wait for it.
        scope.launch { guard.reconcile(ReconcileReason.MISSION_PICKER) }
        if (pending == null) return
        // Only grants in this result count. For example, missing {CAMERA, MICROPHONE} with only
        // camera granted calls onRefused({MICROPHONE}).
        val stillMissing = pending.missing.filterNot { missing ->
            granted[missing.appPermission().manifestPermission()] == true
        }.toSet()
        if (stillMissing.isEmpty()) {
            pending.onGranted()
        } else {
            pending.onRefused(stillMissing)
        }
    }
}

/** A [MissionPreflight] over the app's permission store and guard, with its system prompt launcher. */
@Composable
fun rememberMissionPreflight(): MissionPreflight {
    val container = rememberContainer()
    val store = container.permissionsStatusStore
    val states by store.states.collectAsState()
    val scope = rememberCoroutineScope()
    val pending = remember { mutableStateOf<PendingPreflight?>(null) }
    lateinit var preflight: MissionPreflight
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val request = pending.value
        pending.value = null
        preflight.onResult(result, request)
    }
    preflight = MissionPreflight(
        store = store,
        states = states,
        guard = container.missionPermissionGuard,
        scope = scope,
        setPending = { pending.value = it },
        launch = { launcher.launch(it) },
    )
    return preflight
}
