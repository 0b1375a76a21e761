package com.galveno.pushclock.ui.mission

import android.media.SoundPool
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galveno.pushclock.di.AppContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

private suspend fun showExerciseHelpOnce(
    container: AppContainer,
    kind: ExerciseKind,
    showHelp: MutableState<Boolean>
) {
    // Marked seen before the delay, so if the wait is cancelled the help still counts as shown and
    // never appears again.
    if (!container.appPrefs.hasSeenExerciseHelp(kind.methodId).first()) {
        container.appPrefs.setExerciseHelpSeen(kind.methodId)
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
    // Only a rise above lastCount gives feedback; an equal or lower count returns early and leaves
    // lastCount unchanged.
    if (count.value <= lastCount.intValue) return
    lastCount.intValue = count.value
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    // A sound id of 0 is skipped, so only a nonzero id is played.
    if (soundEnabled.value && repSoundId.intValue != 0) {
        repSound.play(repSoundId.intValue, 1f, 1f, 1, 0, 1f)
    }
    // Jumps to 115% scale, then springs back to 1.
    bump.snapTo(1.15f)
    bump.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
}

private suspend fun showFramingHintAfterDelay(
    requiredJointsInFrame: State<Boolean>,
    showFramingHint: MutableState<Boolean>
) {
    if (requiredJointsInFrame.value) {
        showFramingHint.value = false
    } else {
        // The hint appears only after a full second out of frame; a cancelled wait shows nothing.
        delay(1000)
        showFramingHint.value = true
    }
}

private suspend fun completeAfterDelay(completed: MutableState<Boolean>, onComplete: () -> Unit) {
    if (completed.value) {
        delay(800)
        onComplete()
    }
}
