/*
 * Compose effect cleanup that unhooks the controller's frame callback when the effect is disposed.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.runtime.DisposableEffectResult
import com.galveno.pushclock.camera.ExerciseMissionController

class ControllerFrameCallbackDisposable(
    private val controller: ExerciseMissionController
) : DisposableEffectResult {
    override fun dispose() {
        // Only the callback is cleared; the controller itself is not closed.
        controller.onFrameCaptured = null
    }
}
