/*
 * Click handler that toggles a sound's preview: it stops the song stream, then stops the preview
 * if this sound is playing, or else starts it.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.models.AlarmSound

internal class TogglePreviewAction(
    private val streamPlayer: SongStreamPlayer,
    private val previewManager: SoundPreviewManager,
    private val sound: AlarmSound,
) : () -> Unit {

    override fun invoke() {
        streamPlayer.stop()
        if (previewManager.playingSound == sound) {
            previewManager.stop()
        } else {
            previewManager.preview(sound)
        }
    }
}
