/*
 * Plays one song's preview from its URL at a time and exposes the playing track ID as Compose
 * state, so rows recompose when it changes. play always stops the previous player first, and
 * completion, errors and disposal all end in stop.
 */
package com.galveno.pushclock.ui.components

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galveno.pushclock.music.ITunesSong

/**
 * Streams iTunes preview clips with one [MediaPlayer] at a time: toggling the
 * playing song stops it, toggling another switches to it.
 */
class SongStreamPlayer {
    private var player: MediaPlayer? = null
    /**
     * Set as soon as preparation starts, before any audio, so the pause icon shows while
     * buffering; null means nothing is playing.
     */
    var playingTrackId: Long? by mutableStateOf(null)
        private set

    fun toggle(song: ITunesSong) {
        if (playingTrackId == song.trackId) stop() else play(song)
    }

    fun play(song: ITunesSong) {
        stop()
        // A song without a preview URL only stops the current playback.
        val url = song.previewUrl ?: return
        val mp = MediaPlayer()
        runCatching {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            mp.setDataSource(url)
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            mp.setOnErrorListener { _, _, _ ->
                stop()
                true
            }
            mp.prepareAsync()
        }.onFailure {
            mp.release()
            return
        }
        player = mp
        playingTrackId = song.trackId
    }

    fun stop() {
        // Errors from release are ignored, so the fields are always cleared.
        player?.let { p -> runCatching { p.release() } }
        player = null
        playingTrackId = null
    }
}
