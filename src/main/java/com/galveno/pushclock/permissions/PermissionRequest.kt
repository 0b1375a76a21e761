package com.galveno.pushclock.permissions

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.app.ActivityCompat
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.galveno.pushclock.ui.rememberPermissionsStore

/** One permission's current state and the way to ask for it, from [rememberPermissionRequest]. */
class PermissionRequestHandle internal constructor(
    val state: PermissionState,
    /** True while the system prompt can still appear (never asked, or asked once and a rationale applies). */
    val canPrompt: Boolean,
    private val onRequest: () -> Unit,
) {
    val isGranted: Boolean get() = state.isGranted

    /** Shows the system prompt when it can still appear, else opens the settings screen that grants it. */
    fun request() = onRequest()

    /** Same as [request]. */
    fun launch() = request()
}

/**
 * The state of [permission] from the permissions store, re-read on every resume, with a request
 * that marks the permission asked before the system prompt is launched.
 */
@Composable
fun rememberPermissionRequest(permission: AppPermission): PermissionRequestHandle {
    val context = LocalContext.current
    val store = rememberPermissionsStore()
    val states by store.states.collectAsState()
    val state = states[permission] ?: PermissionState.NOT_DETERMINED
    val manifest = permission.manifestPermission()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { store.refresh() }
    // Returning from system Settings may have changed the grant.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { store.refresh() }
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
    val canPrompt = !state.isGranted && manifest != null && (state == PermissionState.NOT_DETERMINED ||
        (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, manifest)))
    return PermissionRequestHandle(state, canPrompt) {
        when {
            manifest == null -> AlarmCapability.entries.firstOrNull { !store.capabilityState(it).isGranted }
                ?.let { store.openFix(it) } ?: openAppSettings(context)
            canPrompt -> {
                store.markAsked(manifest)
                launcher.launch(manifest)
            }
            else -> openAppSettings(context)
        }
    }
}
