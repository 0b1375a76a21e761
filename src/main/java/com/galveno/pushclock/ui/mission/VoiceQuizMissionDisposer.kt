/*
 * Cleanup result for a disposable effect: disposing it stops speech recognition and cancels the
 * pending timeout job, if there is one.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.galveno.pushclock.voice.SpeechRecognitionController

import kotlinx.coroutines.Job

class VoiceQuizMissionDisposer(
    private val controller: SpeechRecognitionController,
    private val timeoutJobDelegate: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        controller.stop()
        // The job is read when dispose runs, not when this object is built. So a job stored later
        // is still cancelled, and a null value is skipped.
        timeoutJobDelegate.value?.cancel()
    }
}
