/*
 * Click handler that deletes a custom song: it stops the running preview first, then passes the
 * song's id to onDeleteSong.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.models.CustomSound

internal class DeleteSongAction(
    private val previewManager: SoundPreviewManager,
    private val onDeleteSong: (String) -> Unit,
    private val song: CustomSound,
) : () -> Unit {

    override fun invoke() {
        previewManager.stop()
        onDeleteSong(song.id)
    }
}
