/*
 * Compose effect cleanup that, on disposal, closes the exercise mission controller before
 * releasing its sound pool.
 */
package com.galveno.pushclock.ui.mission

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult
import com.galveno.pushclock.camera.ExerciseMissionController

class ControllerAndSoundDisposable(
    private val controller: ExerciseMissionController,
    private val pool: SoundPool
) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
        // The pool is released here, so it cannot play sounds afterwards.
        pool.release()
    }
}
