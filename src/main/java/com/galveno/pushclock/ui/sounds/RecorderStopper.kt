package com.galveno.pushclock.ui.sounds

import androidx.compose.runtime.DisposableEffectResult
import com.galveno.pushclock.audio.AudioRecorderController

/** Stops the recorder when the composition is left. */
private class RecorderStopper(
    private val recorder: AudioRecorderController,
) : DisposableEffectResult {
    /**
     * Leaving the composition mid-recording stops capture instead of leaving the recorder running.
     */
    override fun dispose() {
        recorder.stop()
    }
}
