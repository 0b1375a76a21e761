package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galveno.pushclock.backend.findActivity
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.QuizLanguage
import com.galveno.pushclock.models.WakeUpCode
import com.galveno.pushclock.permissions.hasPermission
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim
import com.galveno.pushclock.video.MissionRecordingSession
import com.galveno.pushclock.video.MissionShareClip
import kotlinx.coroutines.launch

/**
 * Routes to the full-screen Compose mission for a given method id.
 *
 * [repGoal]: for the rep-counted exercise missions, the number of reps required.
 * Null = the method's default.
 *
 * [methodId] is resolved through `DismissMethods.resolveRandom` together with [randomPoolIds].
 */
@Composable
fun MissionRouter(
    methodId: String,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
    /** Receives the elapsed solve time when the success screen reports it. */
    onSucceeded: ((Long) -> Unit)? = null,
    /** Preview mode — the mission gets no skip; a close button calls [onSkip] instead. */
    isDemo: Boolean = false,
    /** Debug: skipping counts as solving the mission. */
    devSkipSolvesMission: Boolean = false,
    /** Show the success screen after solving instead of calling [onComplete] directly. */
    showSuccessScreen: Boolean = true,
    /** Zero-based number of this mission when it is part of a multi-mission dismissal. */
    missionIndex: Int = 0,
    /** Total mission count; `1` leaves the normal single-mission layout untouched. */
    missionCount: Int = 1,
    repGoal: Int? = null,
    mathDifficulty: String? = null,
    quizLanguage: String? = null,
    customPhotoPrompt: String? = null,
    /** Object Hunt: the alarm's selected object ids. */
    selectedObjectIds: List<String>? = null,
    randomPoolIds: List<String>? = null,
    /** Mission recording session; null = not recording. Tracked missions feed frames into it. */
    recording: MissionRecordingSession? = null,
    /** Fires when an active recording produced a clip. */
    onClipRecorded: ((MissionShareClip) -> Unit)? = null,
) {
    // Keyed on methodId and randomPoolIds so a random pick stays fixed across recompositions;
    // changing either key re-resolves and may pick a different mission.
    val resolvedId = remember(methodId, randomPoolIds) { DismissMethods.resolveRandom(methodId, randomPoolIds) }
    val method = DismissMethods.byId(resolvedId)
    // Generated once per mission instance; the Type Code screen shows it.
    val code = remember { WakeUpCode.generate() }

    // Solve time, set once the mission is solved; shows the success screen.
    val demoSolvedElapsed = remember { mutableStateOf<Long?>(null) }
    val solved = remember { mutableStateOf(false) }
    val recordingScope = rememberCoroutineScope()
    val recordingPrefs = rememberContainer().appPrefs
    // The recording pref is read when the effect starts.
    val isPostAlarmRecording =
        recording != null && POSE_RECORDING_IDS.contains(resolvedId)
    // Runs once per recording session and flag value. The recording pref is a snapshot taken at
    // start, so toggling it later does not change a session already begun.
    LaunchedEffect(recording, isPostAlarmRecording) {
        if (isPostAlarmRecording) {
            recording?.begin(
                enabled = recordingPrefs.missionRecordingEnabledSnapshot(),
                isPreview = false,
            )
        }
    }
    // Screen-capture recording for the non-camera missions.
    val isScreenCaptureRecording =
        recording != null && SCREEN_RECORDING_IDS.contains(resolvedId)
    val lifecycleOwner = LocalLifecycleOwner.current
    val ctx = LocalContext.current
    LaunchedEffect(recording, isScreenCaptureRecording) {
        if (!isScreenCaptureRecording) return@LaunchedEffect
        // Screen capture starts only when the pref is on; otherwise the mission runs with no
        // capture and no message.
        val verifEnabled = recordingPrefs.missionRecordingEnabledSnapshot()
        if (!verifEnabled) return@LaunchedEffect // toggle OFF → no capture, silent
        // Find the Activity's window to capture.
        val activity = findActivity(ctx)
        // With no Activity or window there is nothing to capture; the mission itself still runs.
        val window = activity?.window ?: return@LaunchedEffect
        // Wait up to WINDOW_LAYOUT_FRAMES frames for the decor view to be laid out.
        repeat(WINDOW_LAYOUT_FRAMES) { if (window.decorView.width == 0) withFrameNanos {} }
        recording?.beginScreenCapture(
            enabled = verifEnabled,
            isPreview = false,
            window = window,
            lifecycleOwner = lifecycleOwner,
            withFace = hasPermission(
                ctx, android.Manifest.permission.CAMERA
            ),
        )
    }
    // Remembered so recompositions never move the start time forward.
    val missionStartedAt = remember { System.currentTimeMillis() }
    // Once a solve time is set, this branch replaces the whole mission UI and returns early, so
    // the mission screen, progress indicator and close button leave composition.
    demoSolvedElapsed.value?.let { elapsed ->
        val exercise = resolvedId in setOf("pushups", "squats", "67", "jumpingjacks", "highknees", "situps")
        // Goals of zero or below become 1. With repGoal null and a method default of 20, an
        // exercise shows "20 Reps" and a timed one shows "20s".
        val target = (repGoal ?: method.defaultRepGoal).coerceAtLeast(1)
        val tasks = when (resolvedId) {
            "tonguetwister" -> tr("TWISTERS") to "\uD83D\uDC45 3"
            "bibleverse" -> tr("VERSES") to "\uD83D\uDCD6 1"
            "memory" -> tr("ROUNDS") to "\uD83E\uDDE0 5"
            "dance" -> tr("DANCE") to "\uD83D\uDD7A ${target}s"
            "squathold" -> tr("SQUAT HOLD") to "\uD83E\uDDD8 ${target}s"
            "plank" -> tr("PLANK") to "\uD83E\uDDD8 ${target}s"
            "typecode" -> tr("CODE TYPED") to "⌨️ $code"
            else -> if (exercise) tr("WORKOUT") to "$target Reps" else tr("MISSION") to tr(method.label)
        }
        DismissalSuccessView(
            tasks.first,
            tasks.second,
            elapsed,
            onComplete,
            { if (onSucceeded != null) onSucceeded(demoSolvedElapsed.value!!) },
        )
        // Skips everything below, so onSolve and the mission screen are not built while the
        // success screen shows.
        return
    }

    // Order matters: the recording finish is launched before the success screen or onComplete
    // runs. It runs in this composable's scope, which is cancelled if the router leaves
    // composition.
    val onSolve = {
        solved.value = true
        // Stop the recording session and hand any resulting clip to the caller.
        if (recording != null) recordingScope.launch {
            // Same goal rule as the success screen and MissionScreen, so the clip carries the rep
            // count the user was asked for.
            val reps = (repGoal ?: method.defaultRepGoal).coerceAtLeast(1)
            val clip = recording.finish(resolvedId, reps)
            if (clip != null) onClipRecorded?.invoke(clip)
        }
        if (showSuccessScreen) {
            // Measured from this router's first composition, not from the alarm firing. A start at
            // 1,000 ms and a solve at 46,000 ms gives 45,000.
            demoSolvedElapsed.value = System.currentTimeMillis() - missionStartedAt
        } else {
            onComplete()
        }
    }
    // Camera-tracked missions feed their frames into the recording session.
    val onTrackedFrame = if (isPostAlarmRecording) recording!!::appendFrame else null
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        MissionScreen(
            resolvedId = resolvedId,
            recordingTap = onTrackedFrame,
            typeCode = code,
            repGoal = repGoal,
            mathDifficulty = mathDifficulty,
            customPhotoPrompt = customPhotoPrompt,
            selectedObjectIds = selectedObjectIds,
            onComplete = onSolve,
            quizLanguage = quizLanguage,
            // In demo mode the mission gets no skip; the debug flag turns skip into solve.
            onSkip = if (isDemo) null else if (devSkipSolvesMission) onSolve else onSkip,
        )
        // A multi-mission dismissal: show where the user is. Single dismissals do not
        // change the screen at all.
        if (missionCount > 1) {
            // missionIndex is zero-based; the indicator adds 1 only for the label.
            MissionProgressIndicator(
                index = missionIndex,
                total = missionCount,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 8.dp),
            )
        }
        // Demo close button — exits the preview via onSkip.
        if (isDemo && onSkip != null) {
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .background(Scrim.onMedia, CircleShape),
            ) { Text("✕", color = Color.White) }
        }
    }
}

/**
 * Upper bound on frames waited for layout; at 60 Hz this is roughly 167 ms.
 */
private const val WINDOW_LAYOUT_FRAMES = 10

@Composable
private fun MissionProgressIndicator(index: Int, total: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .background(Scrim.onMedia, CircleShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Dots up to and including the current index are solid. For index 1 of 3, two dots are
            // white, one is dimmed, and the label reads "Mission 2 of 3".
            repeat(total) { itemIndex ->
                Box(
                    Modifier
                        .size(7.dp)
                        .background(
                        if (itemIndex <= index) Color.White else Color.White.copy(alpha = 0.35f),
                        CircleShape,
                    ),
                )
            }
        }
        Text(
            text = "${tr("Mission")} ${index + 1} ${tr("of")} $total",
            style = AppType.caption,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
    }
}

@Composable
private fun MissionScreen(
    resolvedId: String,
    recordingTap: ((Bitmap, Long) -> Unit)?,
    typeCode: String,
    repGoal: Int?,
    mathDifficulty: String?,
    quizLanguage: String?,
    customPhotoPrompt: String?,
    selectedObjectIds: List<String>?,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)?,
) {
    // Rep target for the exercise screens, falling back to the method's default.
    val reps = (repGoal ?: DismissMethods.byId(resolvedId).defaultRepGoal).coerceAtLeast(1)
    // Timed missions receive the goal as seconds and motion missions as their count. Any id not
    // listed falls through to the push-up screen with frame tracking.
    when (resolvedId) {
        "pushups" -> ExerciseMissionScreen(
            ExerciseKind.PUSHUPS,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "math" -> MathMissionScreen(mathDifficulty ?: "easy", onComplete, onSkip)
        "drawing" -> DrawingMissionScreen(onComplete, onSkip)
        "squats" -> ExerciseMissionScreen(
            ExerciseKind.SQUATS,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "67" -> ExerciseMissionScreen(
            ExerciseKind.SIXTYSEVEN,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "jumpingjacks" -> ExerciseMissionScreen(
            ExerciseKind.JUMPINGJACKS,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "highknees" -> ExerciseMissionScreen(
            ExerciseKind.HIGHKNEES,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "situps" -> HorizontalExerciseScreen(
            ExerciseKind.SITUPS,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "dance" -> TimedMissionScreen(
            TimedExerciseKind.DANCE,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "squathold" -> TimedMissionScreen(
            TimedExerciseKind.SQUAT_HOLD,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "plank" -> HorizontalTimedMissionScreen(
            TimedExerciseKind.PLANK,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
        "steps" -> MotionMissionScreen(MotionMission.STEPS, reps, onComplete, onSkip)
        "meme" -> MemeMissionScreen(onComplete, onSkip)
        "shake" -> MotionMissionScreen(MotionMission.SHAKE, reps, onComplete, onSkip)
        "madebed" -> MadeBedMissionScreen(onComplete, onSkip)
        "typecode" -> TypeCodeMissionScreen(typeCode, onComplete, onSkip)
        "customphoto" -> SnapThisMissionScreen(customPhotoPrompt.orEmpty(), onComplete, onSkip)
        "languagequiz" -> LanguageQuizMissionScreen(QuizLanguage.fromRaw(quizLanguage), onComplete, onSkip)
        "memory" -> MemoryMissionScreen(onComplete, onSkip)
        "bibleverse" -> BibleVerseMissionScreen(onComplete, onSkip)
        "tonguetwister" -> TongueTwisterMissionScreen(onComplete, onSkip)
        "skyphoto" -> SkyPhotoMissionScreen(onComplete, onSkip)
        "flags" -> FlagsMissionScreen(onComplete, onSkip)
        "touchgrass" -> TouchGrassMissionScreen(onComplete, onSkip)
        // Object Hunt missions.
        "pethunt", "randomobject" -> ObjectHuntMissionScreen(resolvedId, selectedObjectIds, onComplete, onSkip)
        else -> ExerciseMissionScreen(
            ExerciseKind.PUSHUPS,
            reps,
            onComplete,
            onSkip,
            recordingTap = recordingTap,
        )
    }
}

// Camera-tracked missions whose frames feed the recording session.
private val POSE_RECORDING_IDS = setOf(
    "pushups", "squats", "67", "jumpingjacks", "highknees",
    "situps", "dance", "squathold", "plank",
)

// Missions recorded by capturing the activity window.
private val SCREEN_RECORDING_IDS = setOf(
    "math", "memory", "flags", "languagequiz",
    "drawing", "tonguetwister", "bibleverse",
    "steps", "shake",
)
