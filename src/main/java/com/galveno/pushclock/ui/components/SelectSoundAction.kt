/*
 * Click handler that stops the song stream before reporting the chosen sound to onSelect.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.models.AlarmSound

internal class SelectSoundAction(
    private val streamPlayer: SongStreamPlayer,
    private val onSelect: (AlarmSound) -> Unit,
    private val sound: AlarmSound,
) : () -> Unit {

    override fun invoke() {
        streamPlayer.stop()
        onSelect(sound)
    }
}
