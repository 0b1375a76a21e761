package com.galveno.pushclock.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.CustomSound

/**
 * Item content for the user's saved custom songs in [MusicSoundPicker]'s list: each
 * horizontally padded row can be swiped away to delete it. The [LazyItemScope] is not used.
 */
class MusicSoundPickerCustomSoundItem(
    private val items: List<CustomSound>,
    private val horizontalPadding: Dp,
    private val previewManager: SoundPreviewManager,
    private val onDeleteSong: (CustomSound) -> Unit,
    private val selected: AlarmSound,
    private val streamPlayer: SongStreamPlayer,
    private val onSelect: (AlarmSound) -> Unit,
    private val downloadingTrackId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val sound = items[index]
        // This row's own sound as an AlarmSound, built once per composition and passed with the
        // current selection.
        val selectedSelf = AlarmSound.custom(sound.id)
        Box(Modifier.padding(horizontal = horizontalPadding)) {
            // Remembered so the delete callback stays the same until one of its inputs changes.
            val onDelete: () -> Unit =
                remember(previewManager, onDeleteSong, sound) {
                    { songDeleteAction(previewManager, onDeleteSong, sound) }
                }
            // The swipe wrapper gets the remembered callback, so recomposition does not hand it a
            // fresh lambda.
            SwipeToDeleteSong(onDelete) {
                songRowContent(
                    sound, selected, selectedSelf, previewManager,
                    streamPlayer, onSelect, downloadingTrackId,
                )
            }
        }
    }
}
