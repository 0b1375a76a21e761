/*
 * Renders one alarm sound of a list as a horizontally padded browse row, tinted with the
 * category's colour. The row is marked selected or playing when the sound equals the given
 * selected or playing sound. Select and play taps go to the shared callbacks with this row's sound
 * bound. Rows in the MY_SOUNDS category also get a delete action that forwards the sound's custom
 * id.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.galveno.pushclock.audio.SoundDurationStore
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.SoundCategory

internal class SoundRowItem(
    private val items: List<AlarmSound>,
    private val horizontalPadding: Dp,
    private val category: SoundCategory,
    private val selected: AlarmSound?,
    private val playingSound: AlarmSound?,
    private val durationStore: SoundDurationStore,
    private val customSounds: List<AlarmSound>,
    private val onSelect: (AlarmSound) -> Unit,
    private val onTogglePlay: (AlarmSound) -> Unit,
    private val onDeleteCustom: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val sound = items[index]
        Box(
            modifier = Modifier.padding(horizontal = horizontalPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            val label = labelFor(customSounds, sound)
            val color = category.tint.getColor()
            // A null selected or playing sound equals no row, so in that case no row is marked.
            val isSelected = sound == selected
            val isPlaying = sound == playingSound
            val store = durationStore
            val customs = customSounds
            // Each lambda captures this row's sound, so the shared callbacks know which row was
            // tapped.
            val onSelectAction = { onSelect(sound) }
            val onToggleAction = { onTogglePlay(sound) }
            // Only user-added sounds can be deleted.
            val onDelete: (() -> Unit)? = if (category == SoundCategory.MY_SOUNDS) {
                {
                    // If the sound has no custom id, the delete action does nothing.
                    sound.customId?.let(onDeleteCustom)
                }
            } else null
            BrowseSoundRow(
                sound,
                label,
                color,
                isSelected,
                isPlaying,
                store,
                customs,
                onSelectAction,
                onToggleAction,
                onDelete,
            )
        }
    }
}
