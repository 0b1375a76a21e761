package com.galveno.pushclock.ui.mission

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.galveno.pushclock.video.MissionShareComposer
import java.io.File

/** Discards the screen's exported file when the effect leaves composition. */
class ExportedClipDisposer(private val exported: MutableState<File?>) : DisposableEffectResult {
    override fun dispose() {
        // Reads the state at dispose time, so the latest exported file, possibly null, is
        // discarded.
        MissionShareComposer.discard(exported.value)
    }
}
