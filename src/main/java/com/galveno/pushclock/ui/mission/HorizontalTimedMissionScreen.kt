/*
 * Runs a timed exercise mission in a sideways camera layout. A TimedMissionController, built from
 * the exercise kind's verifier, streams pose, image size, progress and timing state, and the
 * screen collects these to drive the skeleton overlay, the guidance text and a countdown ring.
 * Completion arrives through the callback passed to controller.bind once the camera preview is
 * bound. That callback sets the local completed flag, which hides the ring and hints, shows the
 * success badge, and calls onComplete after 800 ms. The controller is rebuilt when kind or
 * targetSeconds change and is closed when it leaves composition.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.camera.CameraPermissionGate
import com.galveno.pushclock.camera.CameraPreview
import com.galveno.pushclock.camera.DevCameraFlipButton
import com.galveno.pushclock.camera.TimedMissionController
import com.galveno.pushclock.camera.rememberIsPhoneSideways
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import kotlinx.coroutines.delay

/**
 * 가로 레이아웃으로 시간 기반 운동 미션을 진행하는 화면.
 * 완료되면 성공 오버레이를 보여 준 뒤 [onComplete]를 호출한다.
 */
@Composable
fun HorizontalTimedMissionScreen(
    kind: TimedExerciseKind,
    targetSeconds: Int,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
    recordingTap: ((Bitmap, Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    CameraPermissionGate(onSkip = onSkip) {
        // Keyed on kind and targetSeconds, so changing either builds a new controller with a fresh
        // verifier, and the disposal effect below closes the old one.
        val controller = remember(kind, targetSeconds) {
            TimedMissionController(context, kind.makeVerifier(targetSeconds))
        }
        // Attaches recordingTap to captured frames and clears the hook when the screen leaves or
        // the callback changes, so an outdated callback is never left attached.
        DisposableEffect(controller, recordingTap) {
            controller.onFrameCaptured = recordingTap
            onDispose { controller.onFrameCaptured = null }
        }
        val pose by controller.pose.collectAsStateWithLifecycle()
        val imageSize by controller.imageSize.collectAsStateWithLifecycle()
        val progress by controller.progress.collectAsStateWithLifecycle()
        val activeSeconds by controller.activeSeconds.collectAsStateWithLifecycle()
        val isActive by controller.isActive.collectAsStateWithLifecycle()
        val preconditionMet by controller.preconditionMet.collectAsStateWithLifecycle()
        val requiredJointsInFrame by controller.requiredJointsInFrame.collectAsStateWithLifecycle()
        val isFrontCamera by controller.isFrontCamera.collectAsStateWithLifecycle()
        val isPhoneSideways by rememberIsPhoneSideways()

        var completed by remember { mutableStateOf(false) }

        // Width over height of the analysed image, which sizes the camera card. For example,
        // 640x480 gives about 1.333. Until a non-zero size arrives, 0.75 gives a 3:4 card.
        val aspectRatio = if (imageSize.width > 0 && imageSize.height > 0) {
            imageSize.width.toFloat() / imageSize.height
        } else {
            0.75f
        }

        DisposableEffect(controller) {
            onDispose { controller.close() }
        }

        var showFramingHint by remember { mutableStateOf(false) }
        // Restarts whenever requiredJointsInFrame changes. The framing hint appears only after the
        // joints have been out of frame for a full second, because their return cancels the
        // pending delay. When they return, the hint is hidden at once.
        LaunchedEffect(requiredJointsInFrame) {
            if (requiredJointsInFrame) {
                showFramingHint = false
            } else {
                delay(1_000)
                showFramingHint = true
            }
        }

        // Keeps the completion badge on screen for 800 ms before handing control back. The delay
        // runs only when completed turns true.
        LaunchedEffect(completed) {
            if (completed) {
                delay(800)
                onComplete()
            }
        }

        // 폰을 옆으로 눕히지 않았고 아직 완료 전일 때만 건너뛰기를 보여 준다.
        val showSkip = !isPhoneSideways && !completed

        // Chooses between three cases. With no pose yet, the kind's guidance title and subtitle
        // are shown. While a pose is tracked, a pill shows either the framing caption or the
        // prompt for the current isActive and preconditionMet. After completion, the slot is
        // empty.
        val bottom: (@Composable () -> Unit)? = if (pose == null && !completed) {
            { HorizontalGuidanceText(title = tr(kind.guidanceTitle), subtitle = tr(kind.guidanceSubtitle)) }
        } else if (!completed) {
            val prompt = if (showFramingHint) tr(kind.inFrameCaption) else tr(kind.prompt(isActive, preconditionMet));
            { HorizontalHintPill(prompt) }
        } else {
            null
        }

        HorizontalMissionScaffold(
            cameraCardAspect = aspectRatio,
            needsRotation = showSkip,
            onSkip = onSkip,
            cameraContent = {
                CameraPreview(
                    modifier = Modifier.fillMaxSize(),
                    scaleType = PreviewView.ScaleType.FIT_CENTER,
                    onBound = { lifecycleOwner, previewView ->
                        controller.bind(lifecycleOwner, previewView) {
                            // Completion signal from the controller, and the only place that sets
                            // completed.
                            completed = true
                        }
                    },
                )
                SkeletonOverlay(
                    pose = pose,
                    imageSize = imageSize,
                    modifier = Modifier.fillMaxSize(),
                )
                // 전면↔후면 카메라 전환.
                Box(Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
                    QuarterTurn {
                        DevCameraFlipButton(
                            isFrontCamera = isFrontCamera,
                            onFlip = { controller.flipCamera() },
                        )
                    }
                }
            },
            counterSlot = {
                if (!completed) {
                    // The remaining time is clamped so it never goes negative. For example, a
                    // target of 30 with 32 active seconds shows 0 rather than -2.
                    HorizontalProgressRing(
                        progress = progress,
                        secondsRemaining = (targetSeconds - activeSeconds).coerceAtLeast(0),
                        active = isActive,
                    )
                }
            },
            guidanceSlot = bottom,
            centerSlot = if (completed) { { HorizontalCompletionBadge() } } else null,
        )
    }
}

/**
 * Draws a 160 dp ring made of a faint full track and an arc that grows clockwise from the top by
 * progress times 360 degrees, with the remaining seconds in the centre. The arc uses the theme's
 * success colour while active and white otherwise.
 */
@Composable
private fun HorizontalProgressRing(
    progress: Float,
    secondsRemaining: Int,
    active: Boolean,
) {
    // Animates between progress updates so the arc moves smoothly instead of jumping.
    val animatedProgress by animateFloatAsState(progress, label = "horizontalTimedProgress")
    val arcColor = if (active) AppTheme.current.success else Color.White
    Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Both arcs are inset by half the stroke width so the stroke stays inside the canvas.
            // A 12 dp stroke gives a 6 dp inset and an oval 12 dp smaller in each dimension.
            val strokeWidthPx = 12.dp.toPx()
            val padding = strokeWidthPx / 2
            drawArc(
                color = Color.White.copy(alpha = 0.25f),
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(padding, padding),
                size = Size(size.width - strokeWidthPx, size.height - strokeWidthPx),
                style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round),
            )
            // Progress is clamped to the range 0 to 1, so a value of 1.2 still draws exactly one
            // full circle. A start angle of -90 places the arc's origin at the top.
            drawArc(
                color = arcColor,
                startAngle = -90f,
                sweepAngle = animatedProgress.coerceIn(0f, 1f) * 360f,
                useCenter = false,
                topLeft = Offset(padding, padding),
                size = Size(size.width - strokeWidthPx, size.height - strokeWidthPx),
                style = Stroke(width = strokeWidthPx, cap = StrokeCap.Round),
            )
        }
        Text(
            text = secondsRemaining.toString(),
            color = Color.White,
            style = AppType.stat(56.sp, FontWeight.Black),
        )
    }
}
