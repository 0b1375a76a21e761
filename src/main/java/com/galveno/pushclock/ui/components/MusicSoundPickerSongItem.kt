/*
 * Builds the row for one search-result song at a given list index. It reads the song from items,
 * works out its selected, playing and downloading flags from customSoundStore, streamPlayer and
 * downloadingTrackId, and passes these to SongRow along with two remembered click closures. Every
 * row built by this instance reads the same downloadingTrackId state, so one row's download shows
 * up in all of them.
 */
package com.galveno.pushclock.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp

import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.data.CustomSoundStore
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.music.ITunesSong

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for the search-result songs in [MusicSoundPicker]'s list: one
 * horizontally padded [SongRow] per [ITunesSong]. The [LazyItemScope] is not used.
 */
class MusicSoundPickerSongItem(
    private val items: List<ITunesSong>,
    private val horizontalPadding: Dp,
    private val streamPlayer: SongStreamPlayer,
    private val focusManager: FocusManager,
    private val previewManager: SoundPreviewManager,
    private val customSoundStore: CustomSoundStore,
    private val onSelect: (AlarmSound) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val selected: AlarmSound,
    private val downloadingTrackId: MutableState<Long?>,
    private val showSaveError: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws IndexOutOfBoundsException.
        val song = items[index]
        Box(Modifier.padding(horizontal = horizontalPadding)) {
            val isSelectedSong = isSelected(customSoundStore, selected, song)
            // Only the row whose trackId equals the player's current track is marked as playing.
            // For example, playingTrackId 42 marks only the song with trackId 42.
            val playingTrackId = streamPlayer.playingTrackId
            val isPlaying = playingTrackId == song.trackId
            // The state is read once, so both download flags come from the same value. Reading it
            // during composition makes the row recompose when it changes.
            val downloading = downloadingTrackId.value
            val isDownloading = downloading == song.trackId
            // No row can start a download while another one is running.
            val isAnyDownloading = downloading != null
            // Remembered so the row gets the same closures until one of the captured inputs changes.
            val onClick: () -> Unit =
                remember(
                    focusManager, previewManager, customSoundStore,
                    streamPlayer, onSelect, coroutineScope, context, song,
                ) {
                    {
                        // The click handling is delegated to songClickAction, which is given the
                        // shared download and save-error states.
                        songClickAction(
                            song = song,
                            focusManager = focusManager,
                            previewManager = previewManager,
                            customSoundStore = customSoundStore,
                            streamPlayer = streamPlayer,
                            coroutineScope = coroutineScope,
                            onSelect = onSelect,
                            downloadingTrackId = downloadingTrackId,
                            appContext = context,
                            showSaveError = showSaveError,
                        )
                    }
                }
            // Preview is keyed only on the preview manager, the stream player and the song,
            // because those are all it captures.
            val onPreview: () -> Unit =
                remember(previewManager, streamPlayer, song) {
                    { songPreviewAction(previewManager, streamPlayer, song) }
                }

            // The click action goes to onPlay. If downloadingTrackId holds 7, every row gets
            // isDownloadClickable false, and only the song with trackId 7 shows isDownloading.
            SongRow(
                title = song.trackName,
                subtitle = song.artistName,
                artworkUrl = song.artworkUrl100,
                isSelected = isSelectedSong,
                isPlaying = isPlaying,
                isDownloading = isDownloading,
                isDownloadClickable = !isAnyDownloading,
                onPlay = onClick,
                onPreview = onPreview,
            )
        }
    }
}
