package com.galveno.pushclock.ui.mission

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.brandMental
import kotlinx.coroutines.delay

/**
 * Shared chrome for the quiz missions: the x-of-N progress header, the
 * success / shake feedback loop, and the haptics + auto-advance timing.
 *
 * The body describes only what differs; it is placed between two equally
 * weighted spacers below the header. The body calls [QuizScope.answer] with
 * the round's correctness once the user has picked an option, and reads the
 * shared feedback state ([QuizScope.feedback], [QuizScope.locked]) to colour it.
 */
@Composable
internal fun QuizMission(
    title: String,
    target: Int,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)?,
    accent: Color = brandMental,
    body: @Composable QuizScope.() -> Unit,
) {
    var round by remember { mutableIntStateOf(0) }
    var locked by remember { mutableStateOf(false) }
    // Brief success lock-in in flight before advancing — drives the auto-advance
    // LaunchedEffect; the semantic feedback color itself is the `feedback` pair.
    var advancing by remember { mutableStateOf(false) }
    // Transient feedback label + color for the current round; null = neutral prompt.
    var feedback by remember { mutableStateOf<Pair<String, Color>?>(null) }
    // Bumping this re-triggers the shake effect on each wrong answer.
    var wrongTick by remember { mutableIntStateOf(0) }
    val shake = remember { Animatable(0f) }
    val haptics = LocalHapticFeedback.current
    // Resolve the per-round labels in the composition scope: the callbacks below
    // run outside it and must not call `tr()`.
    val niceLabel = tr("Nice")
    val tryAgainLabel = tr("Try again")
    // Semantic answer colors come from the theme palette.
    val successColor = AppTheme.current.success
    val dangerColor = AppTheme.current.danger
    // On a correct answer: hold the success lock-in briefly, then advance (or
    // complete).
    LaunchedEffect(advancing) {
        // The effect also restarts when advancing drops back to false, so only the true key may
        // run the delay.
        if (!advancing) return@LaunchedEffect
        delay(500)
        feedback = null
        // No suspension follows, so the key change restarts this effect only after these lines
        // have run.
        advancing = false
        locked = false
        // Round is 0-based, so with target 3 the correct answer on round 2 completes; a target of
        // 1 or less completes on the first correct answer. Round is not bumped on completion.
        if (round + 1 >= target) onComplete() else round += 1
    }

    // Wrong answer: shake and show "try again", then clear unless a correct
    // answer has started advancing meanwhile.
    LaunchedEffect(wrongTick) {
        // The initial composition runs with 0, so no shake plays before the first wrong answer.
        if (wrongTick <= 0) return@LaunchedEffect
        // A new wrongTick cancels the previous run, so restart from rest instead of mid-shake.
        shake.snapTo(0f)
        shake.animateTo(1f, tween(350))
        delay(700)
        // A correct answer during the 700ms wait has set "Nice", which must not be cleared here.
        if (!advancing) feedback = null
    }

    fun onAnswer(correct: Boolean) {
        // Ignore further taps while a correct answer is locked in and the
        // auto-advance plays.
        if (locked) return
        // Both outcomes buzz, but only while not locked.
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        when (correct) {
            true -> {
                locked = true
                advancing = true
                feedback = niceLabel to successColor
            }
            false -> {
                feedback = tryAgainLabel to dangerColor
                // Wrong answers never lock, so the user may retry at once; each one restarts the
                // shake.
                wrongTick += 1
            }
        }
    }

    val shakeModifier = Modifier.missionShake(shake)
    /**
     * Rebuilt on each recomposition, so the body always sees the current round, lock and feedback.
     */
    val scope = QuizScope(round, locked, feedback, shakeModifier, ::onAnswer)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The x-of-N header at the top; the weighted spacers centre the body
        // in the remaining space.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MissionHeader(color = MaterialTheme.colorScheme.onBackground)
                MissionProgressHeader(
                    label = title,
                    current = round,
                    target = target,
                    accent = accent,
                )
            }
            Spacer(Modifier.weight(1f))
            scope.body()
            Spacer(Modifier.weight(1f))
        }
        // A null onSkip shows no skip control.
        onSkip?.let { skip ->
            MissionDevSkip(onSkip = skip, modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp))
        }
    }
}
