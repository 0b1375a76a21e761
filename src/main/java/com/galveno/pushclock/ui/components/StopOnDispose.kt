/*
 * DisposableEffect cleanup that stops the song stream when the effect is disposed.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.runtime.DisposableEffectResult

class StopOnDispose(
    private val streamPlayer: SongStreamPlayer,
) : DisposableEffectResult {

    override fun dispose() {
        streamPlayer.stop()
    }
}
