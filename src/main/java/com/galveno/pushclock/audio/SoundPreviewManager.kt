/*
 * Plays one alarm sound at a time as a preview and exposes which sound is playing as Compose
 * state. Each preview first stops and releases the previous player. Custom sounds play from a file
 * under filesDir/sounds, and bundled ones from raw resources.
 */
package com.galveno.pushclock.audio

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog

import java.io.File

class SoundPreviewManager(private val context: Context) {
    private var player: MediaPlayer? = null
    var playingSound: AlarmSound? by mutableStateOf(null)
        private set

    fun preview(sound: AlarmSound) {
        stop()
        player = if (sound.isCustom) {
            val file = File(File(context.filesDir, "sounds"), "${sound.customId}.m4a")
            // stop() has already cleared player and playingSound, so returning here leaves nothing
            // playing.
            if (!file.exists()) return
            val mp = MediaPlayer()
            try {
                mp.apply {
                    setDataSource(file.absolutePath)
                    // The listener only stops playback, so playingSound keeps its value after the
                    // sound ends until stop() or the next preview.
                    setOnCompletionListener { it.stop() }
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                // Releases the half-set-up player and yields null, so playingSound is not set.
                mp.release()
                null
            }
        } else {
            // create prepares the player itself and returns null on failure, which leaves
            // playingSound unset.
            MediaPlayer.create(context, AlarmSoundCatalog.rawResId(sound))?.apply {
                setOnCompletionListener { it.stop() }
                start()
            }
        }
        if (player != null) {
            playingSound = sound
        }
    }

    fun stop() {
        player?.let {
            // Any exception from stop or release is swallowed, and both fields are still cleared
            // below.
            runCatching {
                it.stop()
                it.release()
            }
        }
        player = null
        playingSound = null
    }
}
