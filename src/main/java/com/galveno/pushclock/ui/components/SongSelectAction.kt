/*
 * Click handler for choosing a search result song. It holds everything musicSoundPickerSelect
 * needs, so that call can be handed over as a plain no-argument function.
 */
package com.galveno.pushclock.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.data.CustomSoundStore
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.music.ITunesSong
import kotlinx.coroutines.CoroutineScope

internal class SongSelectAction(
    private val song: ITunesSong,
    private val focusManager: FocusManager,
    private val previewManager: SoundPreviewManager,
    private val customSoundStore: CustomSoundStore,
    private val streamPlayer: SongStreamPlayer,
    private val scope: CoroutineScope,
    private val onSelect: (AlarmSound) -> Unit,
    private val downloadingTrackId: MutableState<Long?>,
    private val context: Context,
    private val showSaveError: MutableState<Boolean>,
) : () -> Unit {

    /**
     * Forwards each captured value by name to musicSoundPickerSelect, including the shared
     * downloadingTrackId and showSaveError states and the coroutine scope. The result of that call
     * is returned unchanged.
     */
    override fun invoke() = musicSoundPickerSelect(
        focusManager = focusManager,
        previewManager = previewManager,
        customSoundStore = customSoundStore,
        streamPlayer = streamPlayer,
        scope = scope,
        onSelect = onSelect,
        downloadingTrackId = downloadingTrackId,
        context = context,
        showSaveError = showSaveError,
        song = song,
    )
}
