/*
 * Composable content for one saved custom song row. It reads the song's name, artist and artwork,
 * and it sets the selected and playing flags by comparing sound with the current selection and
 * with the preview manager's playing sound. It then passes these values, with two remembered click
 * actions, to SongRow.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.CustomSound

internal class SongRowContent(
    private val song: CustomSound,
    private val selected: AlarmSound,
    private val sound: AlarmSound,
    private val previewManager: SoundPreviewManager,
    private val streamPlayer: SongStreamPlayer,
    private val onSelect: (AlarmSound) -> Unit,
    private val downloadingTrackId: MutableState<Long?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val songName = song.name
        val songArtist = song.artistName
        val artworkUrl = song.artworkUrl
        val isSelected = selected == sound
        val isPlaying = previewManager.playingSound == sound
        // True while no track download is in progress
        val isIdle = downloadingTrackId.value == null
        // Keyed on its inputs, so the same action object lasts across recompositions and is
        // rebuilt only when streamPlayer, onSelect or sound changes.
        val selectAction = remember(streamPlayer, onSelect, sound) {
            SelectSoundAction(streamPlayer, onSelect, sound)
        }
        val previewAction = remember(streamPlayer, previewManager, sound) {
            TogglePreviewAction(streamPlayer, previewManager, sound)
        }
        SongRow(
            songName,
            songArtist,
            artworkUrl,
            isSelected,
            isPlaying,
            false,
            isIdle,
            selectAction,
            previewAction,
        )
    }
}
