/*
 * Runs a camera-based exercise mission. A controller built from the kind's strategy publishes
 * count, pose, image size, rep hint, framing and camera-facing flows, and the main composable
 * draws these over the live preview. Side effects are handed to small suspend helpers, each
 * started from a keyed LaunchedEffect: one opens the help sheet when preferences allow, one gives
 * haptic, sound and scale feedback when the count rises, one delays the framing caption, and one
 * waits after completion before calling onComplete. The screen owns the controller and the sound
 * pool, and disposable effects close or release them.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.R
import com.galveno.pushclock.camera.CameraCard
import com.galveno.pushclock.camera.CameraPermissionGate
import com.galveno.pushclock.camera.CameraPreview
import com.galveno.pushclock.camera.DevCameraFlipButton
import com.galveno.pushclock.camera.ExerciseMissionController
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim
import kotlinx.coroutines.delay

/**
 * Camera exercise mission for [kind]: counts reps toward [target] from the detected pose, shows the
 * count and guidance over the camera preview and calls [onComplete] once the controller reports the
 * mission as done. A skip button is shown when [onSkip] is non-null.
 */
@Composable
fun ExerciseMissionScreen(
    kind: ExerciseKind,
    target: Int,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
    /**
     * Optional sink for the analysed camera frames, wired into the controller as its
     * onFrameCaptured.
     */
    recordingTap: ((Bitmap, Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    val container = rememberContainer()
    // Starts as true, so sound counts as enabled until the stored preference value arrives.
    val soundEnabledState = container.appPrefs.pushupSoundEffectsEnabled.collectAsStateWithLifecycle(initialValue = true)

    // Everything below is composed only inside the permission gate, which also receives the same
    // onSkip.
    CameraPermissionGate(onSkip = onSkip) {
        // Keyed on kind and target, so changing either builds a new controller with a fresh
        // strategy. The DisposableEffect keyed on controller further down then closes the old one.
        val controller = remember(kind, target) {
            ExerciseMissionController(context, kind.makeStrategy(target))
        }

        // Wire the recording tap as the controller's onFrameCaptured while this controller lives.
        DisposableEffect(controller, recordingTap) {
            controller.onFrameCaptured = recordingTap
            onDispose {
                controller.onFrameCaptured = null
            }
        }

        // The State object is kept as well as the delegated value, so pulseRepCounter can read the
        // latest count rather than a captured copy.
        val countState = controller.count.collectAsStateWithLifecycle()
        val count by countState
        val pose by controller.pose.collectAsStateWithLifecycle()
        val imageSize by controller.imageSize.collectAsStateWithLifecycle()
        val repHint by controller.repHint.collectAsStateWithLifecycle()
        // Whether the kind's required joints are all currently in frame; drives the in-frame caption.
        val requiredJointsInFrameState = controller.requiredJointsInFrame.collectAsStateWithLifecycle()
        // Live front/back state for the flip button.
        val isFrontCamera by controller.isFrontCamera.collectAsStateWithLifecycle()
        // Held as a State object so completeAfterDelay can read it. It only becomes true through
        // the completion callback passed to controller.bind.
        val completedState = remember { mutableStateOf(false) }
        var completed by completedState
        // The help sheet opens from the header button and renders at the screen root.
        val showHelpState = remember { mutableStateOf(false) }
        var showHelp by showHelpState
        // Starts false, so the caption stays hidden until the framing effect has waited out its
        // delay.
        val showInFrameCaptionState = remember { mutableStateOf(false) }
        val showInFrameCaption by showInFrameCaptionState
        // Scale of the rep counter, popped on every new rep.
        val repPop = remember { Animatable(1f) }

        // Card follows the camera frame's aspect ratio, 3:4 until the first frame size is known.
        val cameraAspect =
            if (imageSize.width > 0 && imageSize.height > 0) {
                // For example, a 480x640 frame gives 0.75 and a 1280x720 frame gives about 1.78.
                imageSize.width.toFloat() / imageSize.height
            } else {
                0.75f
            }

        val soundPool =
            remember {
                // Remembered without a key, so one pool serves the whole screen. Two streams let a
                // second rep sound start while the first is still playing.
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
        // Zero means no sound id yet, and pulseRepCounter plays nothing while it stays zero.
        val repSoundIdState = remember { mutableIntStateOf(0) }
        var repSoundId by repSoundIdState

        // Each controller is closed when it is replaced or when the screen leaves.
        DisposableEffect(controller) {
            onDispose {
                controller.close()
            }
        }

        // This effect runs once for the screen: it loads the rep sound on entry and releases the
        // pool on exit.
        DisposableEffect(Unit) {
            // load hands back an id straight away, while the sample is prepared in the background.
            repSoundId = soundPool.load(context, R.raw.rep_completed, 1)
            onDispose {
                // After release the pool cannot play again, which is why this effect is keyed on
                // Unit and not on the controller.
                soundPool.release()
            }
        }

        // The stored preferences decide whether the help sheet opens on entry for this kind.
        LaunchedEffect(kind) { showExerciseHelpOnce(container, kind, showHelpState) }

        val view = LocalView.current
        // Starting at zero means the initial count of zero gives no feedback. Only a count above
        // the last one seen triggers it.
        val lastCountState = remember { mutableIntStateOf(0) }

        // Feedback for each new rep: haptic tick, optional sound and a pop of the counter.
        LaunchedEffect(count) {
            // A count change restarts this effect and cancels the previous run, which can cut
            // short a spring animation that is still running.
            pulseRepCounter(view, soundPool, repPop, countState, lastCountState, soundEnabledState, repSoundIdState)
        }

        // Each change of the framing flag restarts the helper. If the joints leave the frame, the
        // caption appears after one second unless they return sooner and cancel the wait.
        LaunchedEffect(requiredJointsInFrameState.value) {
            showFramingHintAfterDelay(requiredJointsInFrameState, showInFrameCaptionState)
        }

        // On first composition completed is false and the helper does nothing. When it flips to
        // true, the effect restarts and the delayed callback runs.
        LaunchedEffect(completed) { completeAfterDelay(completedState, onComplete) }

        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black),
        ) {
            // Header with the help button overlaid at the end of the same row.
            Box(modifier = Modifier.fillMaxWidth()) {
                MissionHeader(
                    modifier = Modifier.align(Alignment.TopCenter),
                    color = Color.White,
                )
                // The top padding sits 8dp above the header's own top padding, so the 44dp button
                // lines up with the header row.
                IconButton(
                    onClick = { showHelp = true },
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .statusBarsPadding()
                            .padding(top = MissionHeaderTopPadding - 8.dp, end = 4.dp)
                            .size(44.dp),
                    content = ExerciseMissionLambdas.helpIconLambda,
                )
            }

            // This spacer and the one after the card both have weight 1, so they split the
            // leftover height equally.
            Spacer(Modifier.weight(1f))

            // Camera card centered between the header and the bottom by the two flex spacers.
            CameraCard(
                modifier = Modifier.fillMaxWidth().aspectRatio(cameraAspect),
                shape = AppShapes.card,
            ) {
                // onBound supplies the lifecycle owner and the preview view. The lambda passed to
                // bind is the only path that sets completed, so completion always comes from the
                // controller.
                CameraPreview(
                    onBound = { owner, pv ->
                        controller.bind(owner, pv) { completed = true }
                    },
                    modifier = Modifier.fillMaxSize(),
                    scaleType = PreviewView.ScaleType.FIT_CENTER,
                )
                // Gets the same pose and imageSize that drive the rest of this overlay.
                SkeletonOverlay(
                    pose = pose,
                    imageSize = imageSize,
                    modifier = Modifier.fillMaxSize(),
                )
                // Top scrim keeps the counter readable over the camera.
                androidx.compose.foundation.layout.Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .align(Alignment.TopCenter)
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent),
                                ),
                            ),
                )
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(top = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // After completion the counter, which reads like "7/20", is replaced by the
                    // check badge.
                    if (completed) {
                        CompletionBadge()
                    } else {
                        Text(
                            text = "$count/$target",
                            modifier =
                                Modifier.graphicsLayer {
                                    // The scale is applied in graphicsLayer, so the pop does not
                                    // change layout. Reading repPop.value inside this block
                                    // happens during drawing rather than composition.
                                    scaleX = repPop.value
                                    scaleY = repPop.value
                                },
                            color = Color.White,
                            style =
                                AppType.stat(80.sp, FontWeight.Black).copy(
                                    shadow =
                                        Shadow(
                                            color = Color.Black.copy(alpha = 0.45f),
                                            offset = Offset(0f, 2f),
                                            blurRadius = 8f,
                                        ),
                                ),
                        )
                    }
                    // Three things must hold for the caption: the delayed flag is set, a pose is
                    // tracked, and the mission is not yet complete.
                    if (showInFrameCaption && pose != null && !completed) {
                        Text(
                            text = tr(kind.inFrameCaption),
                            modifier =
                                Modifier
                                    .padding(top = 12.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.5f))
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            style = AppType.caption,
                        )
                    }
                    // Arm hint from the rep state, for kinds that show one; nothing raised → no badge.
                    if (kind.showsRepHint && pose != null && !completed) {
                        // When repHint is null, no badge is drawn.
                        repHint?.let { ArmHintBadge(letter = it) }
                    }
                    Spacer(Modifier.weight(1f))
                    // Guidance only while no pose is tracked.
                    if (pose == null && !completed) {
                        GuidanceText(
                            title = tr(kind.guidanceTitle),
                            subtitle = tr(kind.guidanceSubtitle),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                }

                // The isFrontCamera flow updates the button after flipCamera switches the camera.
                DevCameraFlipButton(
                    isFrontCamera = isFrontCamera,
                    onFlip = { controller.flipCamera() },
                    modifier =
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp),
                )

                // Skip calls onSkip directly. Nothing in this screen marks the mission complete on
                // that path.
                if (onSkip != null) {
                    TextButton(
                        onClick = onSkip,
                        modifier =
                            Modifier
                                .align(Alignment.BottomCenter)
                                .padding(24.dp)
                                .background(Scrim.onMediaSoft, RoundedCornerShape(8.dp)),
                    ) {
                        Text(
                            text = tr("Skip"),
                            color = Color.White,
                        )
                    }
                }
            }

            Spacer(Modifier.weight(1f))
        }
        // Help sheet overlays the whole screen, opened from the header button above.
        if (showHelp) {
            // Dismissing only hides the sheet, and the header button can open it again.
            ExerciseHelpSheet(kind = kind, onDismiss = { showHelp = false })
        }
    }
}

@Composable
private fun CompletionBadge() {
    // A 110dp circle in the theme's success color holding a white check. Its null
    // contentDescription gives the icon no spoken label.
    Box(
        modifier =
            Modifier
                .padding(top = 24.dp)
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

/** Which arm to raise, following the rep state. */
@Composable
private fun ArmHintBadge(letter: String) {
    // The letter is shown large beneath a smaller translated "RAISE" label.
    Column(
        modifier =
            Modifier
                .padding(top = 16.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = tr("RAISE"),
            color = Color.White.copy(alpha = 0.8f),
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp,
            style = AppType.label,
        )
        Text(
            text = letter,
            color = Color.White,
            fontSize = 44.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

@Composable
private fun GuidanceText(
    title: String,
    subtitle: String,
) {
    // Horizontal padding is applied twice. The first 32dp is the outer margin and sits outside the
    // dark background, while the second 32dp is inner padding around the text.
    Column(
        modifier =
            Modifier
                .padding(horizontal = 32.dp)
                .clip(AppShapes.card)
                .background(Color.Black.copy(alpha = 0.6f))
                .padding(horizontal = 32.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = Color.White,
            style = AppType.headline,
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            color = Color.White.copy(alpha = 0.8f),
            style = AppType.subtext,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Opens the help sheet 400ms after entry, but only when the preferences call returns true. If the
 * kind changes or the screen leaves during the delay, the LaunchedEffect is cancelled and the
 * sheet stays closed.
 */
private suspend fun showExerciseHelpOnce(
    container: AppContainer,
    kind: ExerciseKind,
    showHelp: MutableState<Boolean>
) {
    if (container.appPrefs.consumeExerciseHelpPrompt(kind)) {
        delay(400)
        showHelp.value = true
    }
}

private suspend fun pulseRepCounter(
    view: View,
    repSound: SoundPool,
    bump: Animatable<Float, AnimationVector1D>,
    count: State<Int>,
    lastCount: MutableIntState,
    soundEnabled: State<Boolean>,
    repSoundId: MutableIntState
) {
    // For example, with lastCount 3 a count of 4 gives feedback and stores 4, while a repeated 4
    // or a drop to 2 returns here.
    if (count.value <= lastCount.intValue) return
    lastCount.intValue = count.value
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    // Sound needs both the preference to be on and a loaded, nonzero sound id. Haptics above fire
    // either way.
    if (soundEnabled.value && repSoundId.intValue != 0) {
        // Arguments are full left and right volume, priority 1, loop 0 (play once) and normal
        // rate.
        repSound.play(repSoundId.intValue, 1f, 1f, 1, 0, 1f)
    }
    // Snaps to 1.15 and springs back to 1. A damping ratio of 0.5 lets the scale overshoot and
    // bounce before it settles.
    bump.snapTo(1.15f)
    bump.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
}

private suspend fun showFramingHintAfterDelay(
    requiredJointsInFrame: State<Boolean>,
    showFramingHint: MutableState<Boolean>
) {
    // Being back in frame hides the caption at once. Being out of frame shows it only after one
    // full second.
    if (requiredJointsInFrame.value) {
        showFramingHint.value = false
    } else {
        delay(1000)
        showFramingHint.value = true
    }
}

/**
 * Does nothing while completed is false.
 */
private suspend fun completeAfterDelay(completed: MutableState<Boolean>, onComplete: () -> Unit) {
    if (completed.value) {
        delay(800)
        // The 800ms wait keeps the completion badge on screen briefly. If the screen leaves during
        // the wait, the effect is cancelled and onComplete is not called.
        onComplete()
    }
}
