package com.galveno.pushclock.ui.mission

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases a replay's video player and (when present) its soundtrack player. */
class PlayerReleaser(
    private val player: ExoPlayer,
    private val soundtrack: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
        // Replays without a soundtrack only release the video player.
        soundtrack?.release()
    }
}
