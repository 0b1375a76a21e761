package com.galveno.pushclock.ui.sounds

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

/** Deletes the working temp file when the effect is disposed. */
private class TempFileCleanup(private val temp: MutableState<File?>) : DisposableEffectResult {
    /**
     * Deletes whatever file temp holds at dispose time; null means nothing to clean.
     */
    override fun dispose() {
        temp.value?.delete()
    }
}
