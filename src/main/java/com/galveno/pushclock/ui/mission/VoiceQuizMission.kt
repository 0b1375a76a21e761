/*
 * Runs a speak-aloud challenge of `target` rounds, each passed by reading the round's text until a
 * transcript scores at least 0.8 coverage. A phase value drives both the logic and the layout.
 * Permission and recogniser checks set the idle phase, and startListening moves to Listening.
 * Recogniser callbacks or a per-attempt timer then either pass the round (RoundPassed, then after
 * a pause the next round or onComplete) or return to Ready with one more miss counted. The round
 * list, index, attempt count, coverage, transcript and timer job are remembered state, changed by
 * the effects and local functions and read by the layout.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VoiceOverOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.PermissionState
import com.galveno.pushclock.permissions.rememberPermissionRequest
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.voice.PhraseMatcher
import com.galveno.pushclock.voice.SpeechRecognitionController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Failed attempts on a round before the reroll label is offered. */
private const val VOICE_FAILED_ATTEMPTS_TO_OFFER_REROLL = 3

/** Pause on the "Got it!" confirmation between rounds. */
private const val VOICE_ROUND_PASSED_DELAY_MS = 600L

/** Transcript coverage at or above which a round counts as read. */
private const val VOICE_MATCH_THRESHOLD = 0.8

/**
 * Speak-aloud rounds: while RECORD_AUDIO is ungranted this shows the dedicated permission prompt;
 * from Ready on, transcripts are scored by [PhraseMatcher] against the round's target text.
 *
 * Generalised over the round type: callers hand in their pre-built rounds ([initialRounds])
 * plus small lambdas that expose how to speak each one:
 *  - [text] — the string the matcher grades the transcript against.
 *  - [subtitle] — an optional line under the prompt; defaults to none.
 *  - [reroll] — builds a replacement for the current round once the user is stuck (after
 *    repeated misses); returning null keeps the current round. Defaults to returning null.
 */
@Composable
fun <T> VoiceQuizMission(
    initialRounds: List<T>,
    target: Int,
    headerLabel: String,
    accent: Color,
    attemptTimeoutMs: Long,
    permissionBody: String,
    rerollLabel: String,
    text: (T) -> String,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)?,
    subtitle: (T) -> String? = { null },
    reroll: (rounds: List<T>, roundIndex: Int) -> T? = { _, _ -> null },
    promptFontSize: TextUnit = 28.sp,
) {
    val context = LocalContext.current
    // Remembered so one recogniser instance lives across recompositions; the dispose effect below
    // stops it when the mission leaves the screen.
    val controller = remember { SpeechRecognitionController(context) }
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val primaryText = MaterialTheme.colorScheme.onBackground
    val secondaryText = primaryText.copy(alpha = 0.6f)

    // Copies initialRounds once into a snapshot list, so replacing an entry on reroll recomposes
    // the prompt. Because remember has no key, later changes to initialRounds are not picked up.
    val rounds = remember { mutableStateListOf<T>().apply { addAll(initialRounds) } }
    // Zero-based index of the round being read, which also equals the number of rounds already
    // passed, as fed to the progress header.
    var roundIndex by remember { mutableStateOf(0) }
    // Misses on the current round. It is reset to zero when a round passes or is rerolled, and
    // drives both the retry hint and the reroll offer.
    var attempts by remember { mutableStateOf(0) }
    // Starts in RequestingPermission, which disables the button and labels it "Loading…" until the
    // settling effect picks a real idle phase.
    var phase by remember { mutableStateOf(VoicePhase.RequestingPermission) }
    // Live score of the current attempt, 0.0–1.0, while listening.
    var coverage by remember { mutableStateOf(0.0) }
    // Latest transcript while listening, echoed under the prompt so a missed phrase reads as
    // "I heard this instead". Reset per round and per attempt.
    var partialTranscript by remember { mutableStateOf("") }
    // Kept in a state holder rather than a plain local so the listening callbacks, the failure
    // paths and onDispose all cancel the same pending timer.
    val timeoutJob = remember { mutableStateOf<Job?>(null) }

    val micRequest = rememberPermissionRequest(AppPermission.MICROPHONE)
    // Queried once for the lifetime of this composition. As a key of the settling effect it
    // therefore never changes after the first run.
    val available = remember { controller.isAvailable() }

    // On first composition, fire the OS permission prompt if it can still be shown.
    LaunchedEffect(Unit) {
        if (micRequest.canPrompt) micRequest.request()
    }

    // On resume, prompt again if the OS still allows it; once the permission is granted,
    // notify the resumed handler.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (micRequest.canPrompt) micRequest.request()
    }
    val markResumed = rememberMissionResumedHandler()
    // Keyed on the grant flag, so it reruns each time the grant flips, and calls the handler only
    // on the transition to granted.
    LaunchedEffect(micRequest.isGranted) {
        if (micRequest.isGranted) markResumed()
    }

    // Settle the idle phase whenever permission or recogniser availability changes and the
    // user isn't mid-attempt.
    LaunchedEffect(micRequest.state, available) {
        // The guard keeps a permission change from pulling the user out of an active attempt or
        // the pass pause. The checks run in order: undetermined, then denied, then no recogniser.
        // For example, a granted permission with no recogniser lands on SpeechUnavailable, and
        // only a granted permission with a recogniser reaches Ready.
        if (phase != VoicePhase.Listening && phase != VoicePhase.RoundPassed) {
            phase = when {
                micRequest.state == PermissionState.NOT_DETERMINED ->
                    VoicePhase.RequestingPermission
                !micRequest.isGranted -> VoicePhase.MicDenied
                !available -> VoicePhase.SpeechUnavailable
                else -> VoicePhase.Ready
            }
        }
    }

    // Stop the recogniser and cancel pending timeouts if the user backs out mid-round.
    DisposableEffect(Unit) {
        onDispose {
            timeoutJob.value?.cancel()
            controller.stop()
        }
    }

    // Example with target 3: passing round 0 moves to index 1, and passing round 1 moves to 2.
    // Passing round 2 gives next = 3 >= 3, so onComplete fires and the index is left unchanged.
    // Otherwise transcript and coverage are cleared and the user is back in Ready.
    fun advanceOrFinish() {
        val next = roundIndex + 1
        if (next >= target) {
            onComplete()
            return
        }
        roundIndex = next
        partialTranscript = ""
        coverage = 0.0
        phase = VoicePhase.Ready
    }

    // The Listening guard makes this run at most once per attempt, because a partial and a final
    // result can both cross the threshold. The first call switches the phase to RoundPassed, so
    // the second returns early.
    fun roundPassed() {
        if (phase != VoicePhase.Listening) return
        timeoutJob.value?.cancel()
        controller.stop()
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        attempts = 0
        phase = VoicePhase.RoundPassed
        // Launched in the composition's scope, so the pause and the advance are dropped if the
        // mission is disposed during the "Got it!" confirmation.
        scope.launch {
            delay(VOICE_ROUND_PASSED_DELAY_MS)
            advanceOrFinish()
        }
    }

    // Has no phase guard of its own; the callbacks and the timer check for Listening before
    // calling it. Cancelling the timer first stops a stale timeout from counting a second miss for
    // the same attempt.
    fun failAttempt() {
        timeoutJob.value?.cancel()
        controller.stop()
        attempts += 1
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        phase = VoicePhase.Ready
    }

    fun startListening() {
        // Re-check permission at the moment the user taps.
        if (!micRequest.isGranted) {
            // Asks for the permission and returns without changing the phase, so the user must tap
            // again once it is granted.
            micRequest.request()
            return
        }
        if (!available) {
            phase = VoicePhase.SpeechUnavailable
            return
        }
        // Captured once per attempt so every callback scores against the same text. getOrNull
        // keeps an index past the list from throwing and yields empty text instead.
        val spoken = rounds.getOrNull(roundIndex)?.let { text(it) }.orEmpty()
        partialTranscript = ""
        coverage = 0.0
        phase = VoicePhase.Listening
        // Each callback rechecks for Listening, so a result, error or partial that arrives after
        // the attempt has already passed, failed or timed out is ignored.
        controller.start(
            onResult = { transcript ->
                // A final result scores like a partial one, but a miss here counts as a
                // failed attempt.
                if (phase == VoicePhase.Listening) {
                    partialTranscript = transcript
                    // Scoring example: a score of 0.85 passes the round, while 0.79 on a final
                    // result counts as a miss, whereas a partial scoring 0.79 only updates the
                    // display.
                    val score = PhraseMatcher.coverage(spoken, transcript)
                    coverage = score
                    if (score >= VOICE_MATCH_THRESHOLD) {
                        roundPassed()
                    } else {
                        failAttempt()
                    }
                }
            },
            onError = {
                if (phase == VoicePhase.Listening) failAttempt()
            },
            onPartial = { partial ->
                // Streamed (not-yet-final) recognition: if a partial already covers the phrase,
                // settle the round without waiting for the final result.
                if (phase == VoicePhase.Listening) {
                    partialTranscript = partial
                    val score = PhraseMatcher.coverage(spoken, partial)
                    coverage = score
                    if (score >= VOICE_MATCH_THRESHOLD) roundPassed()
                }
            },
        )
        // Any earlier timer is cancelled before a new one is armed, so only the latest attempt can
        // time out.
        timeoutJob.value?.cancel()
        timeoutJob.value = scope.launch {
            delay(attemptTimeoutMs)
            // Rechecked after the delay because the attempt may already have passed or failed
            // while the timer was waiting.
            if (phase == VoicePhase.Listening) failAttempt()
        }
    }

    fun rerollCurrentRound() {
        // Ask the caller for a fresh round at the current index; null keeps the current one.
        val fresh = reroll(rounds.toList(), roundIndex) ?: return
        // Writing into the snapshot list recomposes the prompt and subtitle with the new round.
        // The index stays put, so progress is unchanged.
        rounds[roundIndex] = fresh
        attempts = 0
        coverage = 0.0
        partialTranscript = ""
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // MicDenied and SpeechUnavailable replace the whole quiz. RequestingPermission, Ready,
        // Listening and RoundPassed all share the quiz layout below.
        when (phase) {
            VoicePhase.MicDenied -> VoicePermissionDeniedView(
                accent = accent,
                bodyText = permissionBody,
                onSkip = onSkip,
            )

            VoicePhase.SpeechUnavailable -> MissionPermissionCover(
                icon = Icons.Filled.VoiceOverOff,
                actionIcon = Icons.Filled.Mic,
                title = tr("Speech recognition unavailable"),
                body = tr(
                    "Your phone doesn't have a speech recogniser installed, so PushClock can't " +
                        "hear you read. Install Google's voice input, or edit this alarm to use a " +
                        "different mission.",
                ),
                accent = accent,
                onOpenSettings = rememberMissionSettingsOpener(),
                onSkip = onSkip,
            )

            else -> {
                val current = rounds.getOrNull(roundIndex)
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MissionHeader(color = primaryText)

                    Spacer(Modifier.height(24.dp))
                    MissionProgressHeader(
                        label = headerLabel,
                        current = roundIndex,
                        target = target,
                        modifier = Modifier.padding(horizontal = 24.dp),
                        accent = accent,
                    )

                    // Together with the matching weighted spacer further down, this centres the
                    // prompt block vertically between the header and the button.
                    Spacer(Modifier.weight(1f))

                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            text = current?.let { text(it) }.orEmpty(),
                            color = primaryText,
                            fontSize = promptFontSize,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                        current?.let { subtitle(it) }?.let { line ->
                            Text(
                                text = line,
                                color = secondaryText,
                                style = AppType.subtext,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                            )
                        }
                        when {
                            // Echo what the recogniser is currently hearing while listening —
                            // the reason a missed phrase reads as "I heard this instead" rather
                            // than "I didn't hear you at all".
                            phase == VoicePhase.Listening && partialTranscript.isNotEmpty() ->
                                Text(
                                    text = partialTranscript,
                                    color = secondaryText,
                                    style = AppType.subtext,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(horizontal = 16.dp),
                                )
                            phase == VoicePhase.RoundPassed -> Text(
                                text = tr("Got it!"),
                                color = AppTheme.current.success,
                                style = AppType.headline,
                            )
                            // The retry hint shows only while idle after at least one miss, so it
                            // disappears as soon as the next attempt starts listening.
                            phase == VoicePhase.Ready && attempts > 0 -> Text(
                                text = tr("Hmm, didn't quite catch it. Try again."),
                                color = AppTheme.current.warning,
                                style = AppType.caption,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    if (phase == VoicePhase.Listening) {
                        Spacer(Modifier.height(24.dp))
                        VoiceListeningIndicator(
                            accent = accent,
                            coveragePercent = (coverage * 100).toInt(),
                            modifier = Modifier.padding(horizontal = 24.dp),
                        )
                    }

                    Spacer(Modifier.weight(1f))

                    // The button is disabled during the pass pause and while permission is still
                    // being settled. In the other phases it either starts an attempt or stops the
                    // current one.
                    VoicePrimaryButton(
                        accent = accent,
                        icon = when (phase) {
                            VoicePhase.Listening -> Icons.Filled.Stop
                            VoicePhase.RoundPassed -> Icons.Filled.Check
                            else -> Icons.Filled.Mic
                        },
                        label = when (phase) {
                            VoicePhase.Listening -> tr("Stop")
                            VoicePhase.RoundPassed -> tr("Got It!")
                            VoicePhase.RequestingPermission -> tr("Loading…")
                            else -> tr("Tap and Read")
                        },
                        enabled = phase != VoicePhase.RoundPassed &&
                            phase != VoicePhase.RequestingPermission,
                        onClick = {
                            when (phase) {
                                // Stopping by hand goes through failAttempt, so it counts as a
                                // miss toward the reroll offer, just as a low final score or a
                                // timeout does.
                                VoicePhase.Listening -> failAttempt()
                                VoicePhase.Ready -> startListening()
                                else -> Unit
                            }
                        },
                        modifier = Modifier.padding(horizontal = 24.dp),
                    )

                    // Fixed height so the space is reserved whether or not the reroll label is
                    // shown, keeping the button from shifting when the label appears.
                    Box(
                        Modifier
                            .height(28.dp)
                            .padding(top = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Example: the third miss brings attempts to 3, and the label appears once
                        // the phase is back to Ready. If the caller's reroll returns null, tapping
                        // it leaves the round and the count unchanged.
                        if (attempts >= VOICE_FAILED_ATTEMPTS_TO_OFFER_REROLL &&
                            phase == VoicePhase.Ready
                        ) {
                            Text(
                                text = rerollLabel,
                                color = secondaryText,
                                style = AppType.caption,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.pressable(onClick = ::rerollCurrentRound),
                            )
                        }
                    }
                }

                // The skip control exists only when the caller supplies onSkip, and it is aligned
                // to the bottom of the outer box over the quiz layout.
                if (onSkip != null) {
                    MissionDevSkip(
                        onSkip = onSkip,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(24.dp),
                    )
                }
            }
        }
    }
}
