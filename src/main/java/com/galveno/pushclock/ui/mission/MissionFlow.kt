/*
 * Runs the alarm-dismissal sequence as a small state machine held in Compose state. It can show an
 * optional start gate, then chains the configured missions one at a time, then shows the streak
 * screen, an optional replay of a recorded clip, and an optional achievement screen. The
 * chain-aware overload owns all the state: phase, the current mission index, the clip captured by
 * the last mission, and the achievement drawn for display. The single-mission overload only wraps
 * its arguments in one MissionConfig and delegates to it.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.galveno.pushclock.data.DayStatus
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.MissionConfig
import com.galveno.pushclock.models.Weekday
import com.galveno.pushclock.video.MissionRecordingSession
import com.galveno.pushclock.video.MissionShareClip

/**
 * The post-alarm ceremony: **gate → mission → streak → replay → achievement**.
 *
 * ## Phase responsibilities
 *
 * *  **GATE** — shown before the first mission only when [showStartGate] is true and
 *    [startIndex] is 0. Calls [onGateStart] when the gate is started.
 * *  **MISSION** — delegates to the appropriate mission view via [MissionRouter]. For a
 *    multi-step chain, each step gets its own `key()` block so Compose fully recreates state
 *    between steps.
 * *  **STREAK** — streak celebration showing the current [streak] count and week ring.
 *    Continuing advances to REPLAY (if a clip was recorded) or ACHIEVEMENT (if a new
 *    badge is pending), or calls [onFinished] directly when neither is present.
 * *  **REPLAY** — shows the mission clip the user just recorded via [MissionReplayView].
 *    Only reached when a clip is available.
 * *  **ACHIEVEMENT** — badge unlock celebration via [AchievementCelebrationView].
 *    Reached only when [consumePendingAchievement] returns non-null. Continuing calls [onFinished].
 *
 * ## Video recording
 *
 * When [recordMissions] is true, a [MissionRecordingSession] is created and handed to the
 * final mission; the captured [MissionShareClip] is shown in the REPLAY phase.
 *
 * @param missions              Ordered list of missions to chain. An empty list falls back to
 *                              a single default mission.
 * @param streak                Current streak day count for the STREAK celebration screen.
 * @param weekStatuses          7-day ring data for the STREAK celebration screen.
 * @param consumePendingAchievement  Returns the newly-unlocked [Achievement] (if any);
 *                              called after STREAK and REPLAY.
 * @param onFinished            Called when the ceremony is complete (no further screens).
 * @param onSucceeded           Passed to the final mission only; called with its solve time
 *                              in milliseconds on its success.
 * @param onMissionAdvance      Called with the 0-based index of the next mission when
 *                              advancing to it.
 * @param startIndex            Skip ahead to this mission index on entry.
 * @param onSkip                Called when the user skips a mission.
 * @param showStartGate         When true and [startIndex] == 0, shows a mission preview
 *                              gate before the first mission.
 * @param onGateStart           Called when the user starts from the gate view.
 * @param recordMissions        When true, records the final mission to build
 *                              a [MissionShareClip] for the REPLAY phase.
 */
@Composable
fun MissionFlow(
    missions: List<MissionConfig>,
    streak: Int,
    weekStatuses: Map<Weekday, DayStatus>,
    consumePendingAchievement: () -> Achievement?,
    onFinished: () -> Unit,
    onSucceeded: ((elapsedMs: Long) -> Unit)? = null,
    onMissionAdvance: ((Int) -> Unit)? = null,
    startIndex: Int = 0,
    onSkip: (() -> Unit)? = null,
    isDemo: Boolean = false,
    devSkipSolvesMission: Boolean = false,
    showStartGate: Boolean = false,
    onGateStart: (() -> Unit)? = null,
    recordMissions: Boolean = false,
) {
    // Keyed on missions, so a new list is recomputed. The fallback guarantees lastIndex is at
    // least 0, which the coerceIn below depends on.
    val missionList = remember(missions) { if (missions.isEmpty()) listOf(MissionConfig()) else missions }
    // Unkeyed remember, so the phase survives recompositions and changes to missions for as long
    // as this call stays in the composition.
    var phase by remember { mutableStateOf(CeremonyPhase.MISSION) }
    // Clamped only on first composition. For example, with 3 missions a startIndex of 5 becomes 2
    // and a startIndex of -1 becomes 0.
    var index by remember { mutableIntStateOf(startIndex.coerceIn(0, missionList.lastIndex)) }
    var achievement by remember { mutableStateOf<Achievement?>(null) }
    // The gate counts as already passed unless showStartGate is true and startIndex is 0. For
    // example, showStartGate=true with startIndex=2 gives true, so no gate is shown.
    var gatePassed by remember { mutableStateOf(!showStartGate || startIndex != 0) }
    val context = LocalContext.current
    // A session exists only while recordMissions is true. Toggling that flag creates a fresh
    // session, and the effect below tears down the old one.
    val recordingSession = remember(recordMissions) {
        if (recordMissions) MissionRecordingSession(context) else null
    }
    var replayClip by remember { mutableStateOf<MissionShareClip?>(null) }

    // Keyed on the session, so teardown runs on the previous session whenever it is replaced and
    // when the flow leaves the composition.
    DisposableEffect(recordingSession) {
        onDispose { recordingSession?.teardown() }
    }

    // Shared exit after STREAK with no clip and after REPLAY. It calls consumePendingAchievement
    // every time it runs and stores any result so the ACHIEVEMENT branch can render it.
    fun afterReplay() {
        val pending = consumePendingAchievement()
        if (pending != null) {
            achievement = pending
            phase = CeremonyPhase.ACHIEVEMENT
        } else {
            onFinished()
        }
    }

    // The early return keeps every phase hidden until the gate's start callback flips gatePassed.
    if (!gatePassed) {
        // The gate previews only the first mission's dismiss method, even when the chain is
        // longer.
        val firstDismissMethod = DismissMethods.byId(missionList.first().dismissMethodId)
        // A position label is built only for chains. A single mission gets null.
        val label = if (missionList.size > 1) tr("Mission %lld of %lld").format(1, missionList.size) else null
        MissionStartView(
            method = firstDismissMethod,
            stepLabel = label,
            onStart = { onGateStart?.invoke(); gatePassed = true },
        )
        return
    }

    when (phase) {
        CeremonyPhase.MISSION -> {
            // Each mission gets its own key() block so Compose fully recreates state between steps.
            key(index) {
                val config = missionList[index]
                // Only the final step receives onSucceeded, the recording session, and progress
                // display. Earlier steps simply advance the index.
                val isLast = index >= missionList.lastIndex
                MissionRouter(
                    methodId = config.dismissMethodId,
                    onComplete = {
                        if (isLast) phase = CeremonyPhase.STREAK else {
                            // Changing index changes the key above, so the next MissionRouter
                            // starts with fresh state. For example, with 3 missions, success at
                            // index 0 sets index to 1 and reports 1, and success at index 2 moves
                            // to STREAK instead.
                            val next = index + 1
                            index = next
                            onMissionAdvance?.invoke(next)
                        }
                    },
                    onSkip = onSkip,
                    onSucceeded = if (isLast) onSucceeded else null,
                    isDemo = isDemo,
                    devSkipSolvesMission = devSkipSolvesMission,
                    showSuccessScreen = isLast,
                    missionIndex = index,
                    missionCount = missionList.size,
                    repGoal = config.repGoal,
                    mathDifficulty = config.mathDifficulty,
                    quizLanguage = config.quizLanguage,
                    customPhotoPrompt = config.customPhotoPrompt,
                    selectedObjectIds = config.selectedObjectIds,
                    randomPoolIds = config.randomPoolIds,
                    recording = if (isLast) recordingSession else null,
                    onClipRecorded = { clip -> replayClip = clip },
                )
            }
        }
        // Continuing goes to REPLAY only if the last mission delivered a clip through
        // onClipCaptured. Otherwise it goes straight to the achievement check.
        CeremonyPhase.STREAK -> StreakCelebrationView(
            streak = streak,
            weekStatuses = weekStatuses,
            onDone = {
                if (replayClip != null) phase = CeremonyPhase.REPLAY
                else afterReplay()
            },
        )
        // Copying to a local allows a smart cast from the delegated property. If the clip is null,
        // nothing is rendered and the phase stays unchanged.
        CeremonyPhase.REPLAY -> {
            val clip = replayClip
            if (clip != null) { MissionReplayView(clip, onContinue = ::afterReplay) }
        }
        // Same local-copy guard as REPLAY. This branch is entered only after afterReplay has
        // stored a non-null achievement.
        CeremonyPhase.ACHIEVEMENT -> {
            val ach = achievement
            if (ach != null) { AchievementCelebrationView(ach, onDone = onFinished) }
        }
    }
}

/** Single-mission overload. Routes to the chain-aware overload. */
@Composable
fun MissionFlow(
    methodId: String,
    streak: Int,
    weekStatuses: Map<Weekday, DayStatus>,
    consumePendingAchievement: () -> Achievement?,
    onFinished: () -> Unit,
    onSucceeded: ((elapsedMs: Long) -> Unit)? = null,
    onSkip: (() -> Unit)? = null,
    isDemo: Boolean = false,
    repGoal: Int? = null,
    mathDifficulty: String? = null,
    quizLanguage: String? = null,
    customPhotoPrompt: String? = null,
    selectedObjectIds: List<String>? = null,
    randomPoolIds: List<String>? = null,
) {
    // Lists in the keys are compared by equality on recomposition, so an equal list with a new
    // identity does not rebuild the config.
    val missions = remember(methodId, repGoal, mathDifficulty, quizLanguage, customPhotoPrompt, selectedObjectIds, randomPoolIds) {
        listOf(MissionConfig(
            dismissMethodId = methodId,
            repGoal = repGoal,
            mathDifficulty = mathDifficulty,
            quizLanguage = quizLanguage,
            customPhotoPrompt = customPhotoPrompt,
            selectedObjectIds = selectedObjectIds,
            randomPoolIds = randomPoolIds,
        ))
    }
    // Only the listed arguments are forwarded. startIndex, the gate, recording, onMissionAdvance
    // and devSkipSolvesMission keep their defaults, so this path has no gate and never reaches
    // REPLAY.
    MissionFlow(
        missions = missions,
        streak = streak,
        weekStatuses = weekStatuses,
        consumePendingAchievement = consumePendingAchievement,
        onFinished = onFinished,
        onSucceeded = onSucceeded,
        onSkip = onSkip,
        isDemo = isDemo,
    )
}
