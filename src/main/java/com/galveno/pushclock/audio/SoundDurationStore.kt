/*
 * Looks up and caches each alarm sound's playback length in milliseconds, and formats such lengths
 * as minutes and seconds. Custom sounds take their length from the given CustomSound list, while
 * bundled sounds are measured from their raw resource off the main thread.
 */
package com.galveno.pushclock.audio

import android.content.Context
import android.media.MediaMetadataRetriever

import androidx.compose.runtime.mutableStateMapOf

import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog
import com.galveno.pushclock.models.CustomSound

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 音效时长（毫秒）缓存 */
class SoundDurationStore {
    /**
     * Keyed by the sound's rawValue; a Compose state map, so composables reading cachedDuration
     * recompose when prefetch adds an entry.
     */
    private val cache = mutableStateMapOf<String, Long>()

    fun cachedDuration(sound: AlarmSound): Long? = cache[sound.rawValue]

    suspend fun prefetch(context: Context, sound: AlarmSound, customSounds: List<CustomSound>) {
        // Only found durations are stored, so a sound whose lookup gave null is tried again on the
        // next prefetch.
        if (cache.containsKey(sound.rawValue)) return
        val ms = if (sound.isCustom) {
            customSounds.firstOrNull { it.id == sound.customId }?.durationMs
        } else {
            withContext(Dispatchers.IO) {
                bundledDurationMs(context, sound)
            }
        }
        ms?.let { cache[sound.rawValue] = it }
    }

    private fun bundledDurationMs(context: Context, sound: AlarmSound): Long? {
        val resId = AlarmSoundCatalog.rawResId(sound)
        val retriever = MediaMetadataRetriever()
        return try {
            context.resources.openRawResourceFd(resId).use { fd ->
                retriever.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            // The duration comes back as text; toLongOrNull yields null when it is missing or not
            // numeric.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }
}

fun formatSoundDuration(ms: Long): String {
    // Rounds to the nearest second, for example 89500 becomes 90000 / 1000 = 90, shown as "1:30",
    // and 499 becomes "0:00".
    val totalSeconds = ((ms + 500L) / 1000L).toInt()
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
