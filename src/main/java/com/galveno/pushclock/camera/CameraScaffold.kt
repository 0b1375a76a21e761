/*
 * Camera building blocks for an alarm mission in Compose: a one-shot permission check, a gate that
 * requests CAMERA and shows either a Settings cover or its content, a host for a CameraX
 * PreviewView, and a black clipped frame. CameraPreview binds no camera use cases itself; it hands
 * the view and lifecycle owner to the caller's onBound, which does the binding. Content placed
 * inside CameraPermissionGate is composed only once the permission is granted.
 */
package com.galveno.pushclock.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.rememberPermissionRequest
import com.galveno.pushclock.ui.mission.MissionPermissionCover
import com.galveno.pushclock.ui.mission.rememberMissionResumedHandler
import com.galveno.pushclock.ui.mission.rememberMissionSettingsOpener
import com.galveno.pushclock.ui.theme.IOSSystemBlue

/**
 * A plain status query that never prompts, so it gives false until the user has granted CAMERA,
 * including when the request was only denied for now.
 */
fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Requests CAMERA and shows [content] once granted; otherwise shows a
 * permission cover that links to Settings or lets the user [onSkip].
 */
@Composable
fun CameraPermissionGate(
    onSkip: (() -> Unit)?,
    accent: Color = IOSSystemBlue,
    content: @Composable () -> Unit,
) {
    val permission = rememberPermissionRequest(AppPermission.CAMERA)
    val openSettings = rememberMissionSettingsOpener()
    val onResumed = rememberMissionResumedHandler()

    // Asks on entry and again on every resume while prompting is still possible.
    LaunchedEffect(Unit) { if (permission.canPrompt) permission.request() }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (permission.canPrompt) permission.request()
    }
    // Keyed on isGranted, so it runs again each time the grant flips. onResumed fires on a
    // false-to-true change, and also on first composition if access was already granted.
    LaunchedEffect(permission.isGranted) {
        if (permission.isGranted) onResumed()
    }

    if (!permission.isGranted) {
        // Permission cover with a shortcut to this app's Settings.
        MissionPermissionCover(
            icon = Icons.Filled.VideocamOff,
            actionIcon = Icons.Filled.PhotoCamera,
            title = tr("Camera access needed"),
            body = tr("To dismiss your alarm with this mission, PushClock needs camera access. Turn it on in Settings and come straight back."),
            accent = accent,
            onOpenSettings = openSettings,
            onSkip = onSkip,
        )
        // The early return keeps content out of composition while access is missing, so camera
        // setup inside content cannot start before the grant.
        return
    }
    content()
}

/** Hosts a [PreviewView] and hands it, with the current lifecycle owner, to [onBound]. */
@Composable
fun CameraPreview(
    onBound: (LifecycleOwner, PreviewView) -> Unit,
    modifier: Modifier = Modifier,
    scaleType: PreviewView.ScaleType = PreviewView.ScaleType.FILL_CENTER,
) {
    // The factory captures this value and runs once per AndroidView instance, and there is no
    // update block. A later change to lifecycleOwner or scaleType therefore never reaches the
    // view, and onBound is not called again.
    val lifecycleOwner = LocalLifecycleOwner.current
    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).apply {
                this.scaleType = scaleType
                onBound(lifecycleOwner, this)
            }
        },
        modifier = modifier,
    )
}

/**
 * Front/back camera toggle for development use; renders nothing in this build.
 */
@Composable
fun DevCameraFlipButton(
    isFrontCamera: Boolean,
    onFlip: () -> Unit,
    modifier: Modifier = Modifier,
) {
}

/**
 * Full-width black viewfinder frame, by default with rounded top corners,
 * holding [content].
 */
@Composable
fun CameraCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // fillMaxWidth and clip come after the caller's modifier, and clip comes before background, so
    // the black fill follows the rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color.Black),
        content = content,
    )
}
