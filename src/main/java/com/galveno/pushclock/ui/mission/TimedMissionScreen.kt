/*
 * Runs a camera-based timed exercise mission: it asks for camera permission, builds a
 * TimedMissionController whose verifier targets the given number of seconds, and turns the
 * controller's state flows into a progress ring, a prompt, a framing hint and a skeleton overlay
 * over the live preview. The controller is bound once the preview view exists, and its completion
 * callback sets the completed flag. That flag swaps the ring for a check badge, and onComplete
 * fires 800 ms later. The controller is closed when the gated content leaves composition.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.camera.CameraCard
import com.galveno.pushclock.camera.CameraPermissionGate
import com.galveno.pushclock.camera.CameraPreview
import com.galveno.pushclock.camera.DevCameraFlipButton
import com.galveno.pushclock.camera.TimedMissionController
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim
import kotlinx.coroutines.delay

/**
 * When onSkip is null, no skip button is shown. When recordingTap is given, the controller
 * receives it as its frame-capture callback, which takes a Bitmap and a Long.
 */
@Composable
fun TimedMissionScreen(
    kind: TimedExerciseKind,
    targetSeconds: Int,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
    recordingTap: ((Bitmap, Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    CameraPermissionGate(onSkip = onSkip) {
        // Keyed on kind and targetSeconds, so changing either one builds a new controller with a
        // fresh verifier from kind.makeVerifier.
        val controller = remember(kind, targetSeconds) {
            TimedMissionController(context, kind.makeVerifier(targetSeconds))
        }
        // Re-registers the capture callback whenever the controller or recordingTap changes.
        // onDispose clears it first, so the controller never holds an earlier callback.
        androidx.compose.runtime.DisposableEffect(controller, recordingTap) {
            controller.onFrameCaptured = recordingTap
            onDispose { controller.onFrameCaptured = null }
        }
        val pose by controller.pose.collectAsStateWithLifecycle()
        val imageSize by controller.imageSize.collectAsStateWithLifecycle()
        val progress by controller.progress.collectAsStateWithLifecycle()
        val activeSeconds by controller.activeSeconds.collectAsStateWithLifecycle()
        val isActive by controller.isActive.collectAsStateWithLifecycle()
        val preconditionMet by controller.preconditionMet.collectAsStateWithLifecycle()
        val inFrame by controller.requiredJointsInFrame.collectAsStateWithLifecycle()
        val isFrontCamera by controller.isFrontCamera.collectAsStateWithLifecycle()
        var completed by remember { mutableStateOf(false) }
        var showFramingHint by remember { mutableStateOf(false) }

        // Sizes the camera card to the analysed image's shape. For example, 640x480 gives 1.333.
        // Until both dimensions are positive, the 3:4 portrait ratio of 0.75 is used.
        val aspect = if (imageSize.width > 0 && imageSize.height > 0) {
            imageSize.width.toFloat() / imageSize.height.toFloat()
        } else 3f / 4f

        // Keyed on the controller, so each controller is closed when it is replaced or when this
        // gated content leaves composition.
        DisposableEffect(controller) { onDispose { controller.close() } }

        // Only show the framing hint after the required joints have been out of frame for a second.
        LaunchedEffect(inFrame) {
            // The effect restarts each time inFrame changes, which cancels a pending delay. A
            // return to frame within the second therefore never shows the hint.
            if (inFrame) {
                showFramingHint = false
            } else {
                kotlinx.coroutines.delay(1000)
                showFramingHint = true
            }
        }

        // The 800 ms wait keeps the completion badge on screen before the caller moves on. The
        // shown code only ever sets completed to true, never back to false.
        LaunchedEffect(completed) {
            if (completed) {
                delay(800)
                onComplete()
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The header is centred at the top over a full-width box, independent of the
                // column's start alignment.
                MissionHeader(modifier = Modifier.align(Alignment.TopCenter), color = Color.White)
            }
            // This spacer and the one after the card share the free height equally, which centres
            // the card vertically.
            Spacer(Modifier.weight(1f))

            CameraCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(aspect),
                shape = AppShapes.card,
            ) {
                // bind receives the lifecycle owner and PreviewView, plus a completion lambda that
                // sets completed to true. The controller's callback is the only path that ends the
                // mission here. FIT_CENTER shows the whole frame, matching the card's aspect
                // ratio.
                CameraPreview(
                    onBound = { lifecycleOwner, previewView ->
                        controller.bind(lifecycleOwner, previewView) { completed = true }
                    },
                    modifier = Modifier.fillMaxSize(),
                    scaleType = PreviewView.ScaleType.FIT_CENTER,
                )

                // Draws the detected pose over the preview, using the source image size to map
                // pose coordinates onto the card.
                SkeletonOverlay(
                    pose = pose,
                    imageSize = imageSize,
                    modifier = Modifier.fillMaxSize(),
                )

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (completed) {
                        CompletionBadgeTimed()
                    } else {
                        // The remaining count is clamped at zero. For example, targetSeconds 30
                        // with activeSeconds 31 shows 0 rather than -1.
                        ProgressRing(progress, (targetSeconds - activeSeconds).coerceAtLeast(0), isActive)
                        // The prompt text depends on both whether the exercise is currently active
                        // and whether its precondition holds.
                        Text(
                            text = kind.prompt(isActive, preconditionMet).tr(),
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            style = AppType.subtext,
                        )
                    }

                    // The framing hint needs a detected pose. When there is no pose, the guidance
                    // card below is shown instead, so the two never appear together.
                    if (showFramingHint && pose != null && !completed) {
                        Text(
                            text = kind.inFrameCaption.tr(),
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.5f))
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            style = AppType.caption,
                        )
                    }

                    // These two equal spacers centre the guidance card in the height left below
                    // the ring and prompt.
                    Spacer(Modifier.weight(1f))

                    if (pose == null && !completed) {
                        TimedGuidanceText(kind.guidanceTitle.tr(), kind.guidanceSubtitle.tr())
                    }

                    Spacer(Modifier.weight(1f))
                }

                // Overlays the camera-flip control in the card's top-left corner, driven by the
                // controller's isFrontCamera state.
                DevCameraFlipButton(
                    isFrontCamera = isFrontCamera,
                    onFlip = { controller.flipCamera() },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp),
                )
                // The skip button is pinned to the bottom of the card over a soft scrim, so it
                // stays readable on the camera image.
                if (onSkip != null) {
                    TextButton(
                        onClick = onSkip,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(24.dp)
                            .background(Scrim.onMediaSoft, RoundedCornerShape(8.dp)),
                    ) { Text("Skip mission".tr()) }
                }
            }

            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Draws a full faint track, then a coloured arc over it for progress, with the seconds remaining
 * centred inside. progress is animated, so arc jumps between controller updates are smoothed.
 */
@Composable
private fun ProgressRing(progress: Float, secondsRemaining: Int, active: Boolean) {
    val animated by animateFloatAsState(targetValue = progress, label = "timedProgress")
    val trackColor = Color.White.copy(alpha = 0.25f)
    // The arc turns the theme's success colour only while the exercise is active and stays white
    // otherwise.
    val arcColor = if (active) AppTheme.current.success else Color.White
    Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Insetting by half the stroke keeps the round-capped stroke inside the canvas. In the
            // 160 dp box with a 12 dp stroke, the arc's bounds are 148 dp square, offset 6 dp.
            val stroke = 12.dp.toPx()
            val inset = stroke / 2
            drawArc(
                color = trackColor,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
            // The sweep starts at the top, at -90 degrees, and grows clockwise. Progress is
            // clamped to 0..1, so 0.5 sweeps 180 degrees and any value above 1 still draws a
            // single full circle.
            drawArc(
                color = arcColor,
                startAngle = -90f,
                sweepAngle = 360f * animated.coerceIn(0f, 1f),
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "$secondsRemaining",
                color = Color.White,
                style = AppType.stat(56.sp, FontWeight.Black),
            )
            Text("seconds left".tr(), color = Color.White.copy(alpha = 0.8f), style = AppType.caption)
        }
    }
}

/**
 * Shown in place of the progress ring once completed: a success-coloured circle holding a white
 * check. It has no content description.
 */
@Composable
private fun CompletionBadgeTimed() {
    Box(
        modifier = Modifier
            .padding(top = 24.dp)
            .size(110.dp)
            .clip(CircleShape)
            .background(AppTheme.current.success),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color.White,
        )
    }
}

/**
 * A translucent card with a title and subtitle, shown while no pose is detected. Its outer padding
 * keeps it off the card edges, and its inner padding surrounds the text.
 */
@Composable
private fun TimedGuidanceText(title: String, subtitle: String) {
    Column(
        modifier = Modifier
            .padding(horizontal = 32.dp)
            .clip(AppShapes.card)
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 32.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = title, color = Color.White, textAlign = TextAlign.Center, style = AppType.headline)
        Text(
            text = subtitle,
            color = Color.White.copy(alpha = 0.8f),
            textAlign = TextAlign.Center,
            style = AppType.subtext,
        )
    }
}
