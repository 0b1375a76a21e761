package com.galveno.pushclock.ui.sounds

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Releases the trim-preview player when the composition is left. */
private class MediaPlayerReleaser(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from release() is swallowed, so disposal never throws out of the
        // composition.
        runCatching { player.release() }
    }
}
