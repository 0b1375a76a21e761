/*
 * Click handler that stops any sound preview, so the preview and the stream don't play together,
 * then toggles streaming of the given song.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.music.ITunesSong

internal class PreviewSongAction(
    private val previewManager: SoundPreviewManager,
    private val streamPlayer: SongStreamPlayer,
    private val song: ITunesSong,
) : () -> Unit {

    override fun invoke() {
        previewManager.stop()
        streamPlayer.toggle(song)
    }
}
