/*
 * Shows a camera-counted exercise in a horizontal layout, behind a camera permission gate. An
 * ExerciseMissionController is built from the exercise kind and target, and its count, pose, image
 * size, framing and camera-facing flows are collected as Compose state. A rising count triggers
 * haptic feedback, an optional sound and a bounce of the counter. The callback passed to
 * controller.bind sets `completed`, which swaps the counter for a check badge and calls onComplete
 * 800 ms later. The controller and the SoundPool are tied to DisposableEffects, and three small
 * composables style the badge, the hint pill and the guidance panel.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.HapticFeedbackConstants
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.R
import com.galveno.pushclock.camera.CameraPermissionGate
import com.galveno.pushclock.camera.CameraPreview
import com.galveno.pushclock.camera.DevCameraFlipButton
import com.galveno.pushclock.camera.ExerciseMissionController
import com.galveno.pushclock.camera.rememberIsPhoneSideways
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Runs a camera-counted exercise in the horizontal mission layout.
 */
@Composable
fun HorizontalExerciseScreen(
    kind: ExerciseKind,
    target: Int,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
    // Passed to the controller as its frame-capture hook.
    recordingTap: ((bitmap: Bitmap, timestampNs: Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    val container = rememberContainer()
    // Starts as true until the preference flow emits, so rep sounds are enabled before the stored
    // setting arrives.
    val samplesSound by container.appPrefs.pushupSoundEffectsEnabled
        .collectAsStateWithLifecycle(initialValue = true)

    CameraPermissionGate(
        onSkip = onSkip,
    ) {
        // A new controller is created whenever the exercise or the target changes.
        val controller = remember(kind, target) {
            ExerciseMissionController(
                context,
                kind.makeStrategy(target),
            )
        }
        // Keeps the controller's capture hook in sync with `recordingTap`.
        DisposableEffect(controller, recordingTap) {
            controller.onFrameCaptured = recordingTap
            onDispose { controller.onFrameCaptured = null }
        }
        val count by controller.count.collectAsStateWithLifecycle()
        val pose by controller.pose.collectAsStateWithLifecycle()
        val imageSize by controller.imageSize.collectAsStateWithLifecycle()
        val requiredJointsInFrame by controller.requiredJointsInFrame.collectAsStateWithLifecycle()
        val isFrontCamera by controller.isFrontCamera.collectAsStateWithLifecycle()
        val sideways by rememberIsPhoneSideways()

        // Remembered without keys, so once set to true it stays true for the rest of this
        // composition, even if a new controller replaces the old one.
        var completed by remember { mutableStateOf(false) }
        var showHelp by remember { mutableStateOf(false) }
        var showFramingHint by remember { mutableStateOf(false) }
        val countScale = remember { Animatable(1f) }
        // Falls back to 0.75 while either dimension is zero or less, such as before the first
        // frame, which also avoids dividing by zero. For example, a 640×480 image gives 1.333.
        val aspectRatio = if (imageSize.width > 0 && imageSize.height > 0)
            imageSize.width.toFloat() / imageSize.height.toFloat() else 0.75f

        // Remembered without keys, so one pool outlives controller changes. Two streams let a new
        // rep sound overlap one that is still playing.
        val soundPool = remember {
            SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .build()
        }
        // Zero means no sound is loaded yet, and the play call in the count effect is skipped
        // until load() stores a real id here.
        val repSoundId = remember { mutableIntStateOf(0) }

        // Each controller is closed when it is replaced or when the screen leaves.
        DisposableEffect(controller) {
            onDispose { controller.close() }
        }

        // Loads the rep sound once per screen. When the screen leaves composition, it releases
        // the SoundPool, so the pool must not be played after disposal.
        DisposableEffect(Unit) {
            repSoundId.intValue = soundPool.load(context, R.raw.rep_completed, 1)
            onDispose {
                soundPool.release()
            }
        }

        // Opens the help sheet the first time this exercise type is shown and
        // marks it as seen.
        LaunchedEffect(kind) {
            // first() reads only the current stored flag. The flag is written before the 400 ms
            // delay, so it is recorded as seen even if the screen leaves before the sheet opens.
            val alreadySeen = container.appPrefs.hasSeenExerciseHelp(kind.methodId).first()
            if (alreadySeen) return@LaunchedEffect
            container.appPrefs.setExerciseHelpSeen(kind.methodId)
            delay(400)
            showHelp = true
        }

        // Haptic, sound and count bump only when the count actually goes up.
        val haptic = LocalView.current
        // Holds the highest count acted on. For example, going from 2 to 3 gives feedback and
        // stores 3, while a repeat of 3 or a drop to 0 does nothing. Because it has no key, it is
        // not reset when the controller changes.
        var lastReportedCount by remember { mutableIntStateOf(0) }
        LaunchedEffect(count) {
            if (count <= lastReportedCount) return@LaunchedEffect
            lastReportedCount = count
            haptic.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            if (samplesSound && repSoundId.intValue != 0) {
                soundPool.play(repSoundId.intValue, 1f, 1f, 1, 0, 1f)
            }
            // Jumps to 115% and springs back to 100%. A new count restarts this effect, cancelling
            // a running bounce and snapping to 1.15 again.
            countScale.snapTo(1.15f)
            countScale.animateTo(
                targetValue = 1f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
            )
        }

        // The framing hint appears only after the required joints have been
        // out of frame for a second, and hides as soon as they are back.
        LaunchedEffect(requiredJointsInFrame) {
            // A change of requiredJointsInFrame restarts this effect, so joints that return within
            // one second cancel the pending delay and the hint never appears.
            if (requiredJointsInFrame) {
                showFramingHint = false
            } else {
                delay(1000)
                showFramingHint = true
            }
        }

        // The 800 ms delay leaves the completion badge on screen before the caller moves on.
        // onComplete runs only once unless `completed` turns false and then true again.
        LaunchedEffect(completed) {
            if (completed) {
                delay(800)
                onComplete()
            }
        }

        // This is true only while the phone is not sideways and the exercise is unfinished. It is
        // handed to the scaffold as needsRotation.
        val showFrame = !sideways && !completed

        // The guidance panel wins while no pose has been detected. The framing pill shows only
        // after a pose exists and the one-second hint delay has passed. Completion hides both.
        val topHint: @Composable (() -> Unit)? = when {
            pose == null && !completed -> {
                {
                    HorizontalGuidanceText(
                        title = tr(kind.guidanceTitle),
                        subtitle = tr(kind.guidanceSubtitle),
                    )
                }
            }
            showFramingHint && !completed -> {
                { HorizontalHintPill(text = tr(kind.inFrameCaption)) }
            }
            else -> null
        }

        // The bind lambda inside cameraContent is remembered per controller, so CameraPreview gets
        // a stable callback. The completion callback given to bind is what sets `completed`. Once
        // completed, the counter slot is empty and the center slot shows the badge.
        HorizontalMissionScaffold(
            cameraCardAspect = aspectRatio,
            needsRotation = showFrame,
            onSkip = onSkip,
            cameraContent = {
                val bindCamera = remember(controller) {
                    { owner: LifecycleOwner, previewView: PreviewView ->
                        controller.bind(owner, previewView) { completed = true }
                    }
                }
                CameraPreview(
                    onBound = bindCamera,
                    modifier = Modifier.fillMaxSize(),
                    scaleType = PreviewView.ScaleType.FIT_CENTER,
                )
                SkeletonOverlay(
                    pose = pose,
                    imageSize = imageSize,
                    modifier = Modifier.fillMaxSize(),
                )
                // The flip button's icon needs to read horizontally on a
                // landscape screen, so it is wrapped in QuarterTurn.
                Box(modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
                    // Only the flip button is turned. The preview and the skeleton fill the card
                    // unrotated.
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
                    // Reads, for example, "7/20". countScale is read inside the graphicsLayer
                    // block, so the bounce updates the layer's scale without changing the text.
                    Text(
                        text = "$count/$target",
                        modifier = Modifier
                            .graphicsLayer { scaleX = countScale.value; scaleY = countScale.value },
                        color = Color.White,
                        style = AppType.stat(72.sp, FontWeight.Black),
                    )
                }
            },
            guidanceSlot = topHint,
            centerSlot = if (completed) {
                { HorizontalCompletionBadge() }
            } else null,
        )

        if (showHelp) {
            // Remembering the lambda keeps one instance across recompositions, so the sheet
            // receives the same close callback each time.
            val closeHelp = remember { { showHelp = false } }
            ExerciseHelpSheet(kind, closeHelp)
        }
    }
}

/**
 * A 110 dp circle in the theme's success color holding a 48 dp white check. contentDescription is
 * null, so the icon itself has no spoken label.
 */
@Composable
fun HorizontalCompletionBadge() {
    Box(
        modifier = Modifier
            .size(110.dp)
            .clip(CircleShape)
            .background(AppTheme.current.success),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color.White,
        )
    }
}

@Composable
fun HorizontalHintPill(text: String) {
    // Clipping before the background gives a rounded, half-transparent black capsule, and the
    // padding after it keeps the text inside that shape.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        style = AppType.caption,
    )
}

@Composable
fun HorizontalGuidanceText(title: String, subtitle: String) {
    // A card-shaped panel on 60% black with centered title and subtitle 6 dp apart. The subtitle
    // is dimmed to 80% white below the title.
    Column(
        modifier = Modifier
            .clip(AppShapes.card)
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 24.dp, vertical = Spacing.md),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = AppType.headline,
            color = Color.White,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            style = AppType.caption,
            color = Color.White.copy(alpha = 0.8f),
            textAlign = TextAlign.Center,
        )
    }
}
