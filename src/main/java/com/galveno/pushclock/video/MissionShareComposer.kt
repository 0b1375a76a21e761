/*
 * Exports a shareable MP4 from a recorded clip: it reads the clip's pixel size, renders the
 * mission overlay bitmap at that size, and burns it into the video with the original audio
 * removed. When an alarm sound resolves to a URI, a second, looping audio-only sequence is added
 * to the composition. `export` drives the whole flow, and `transform` turns the Transformer's
 * listener callbacks into one suspending call on the main looper. Output goes to a cache
 * subdirectory under a random name, and callers remove it later through `discard`.
 */
package com.galveno.pushclock.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingAudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** Bakes the mission overlay into the recorded clip (audio removed), then optionally mixes the alarm looped. */
object MissionShareComposer {
    private const val SHARE_DIR = "mission_shares"
    /**
     * Scale factor for alarm samples, so 0.35 leaves the alarm at about a third of its original
     * amplitude beneath the clip.
     */
    private const val ALARM_MIX_GAIN = 0.35f
    private const val TAG = "MissionShareComposer"

    suspend fun export(
        context: Context,
        clip: MissionShareClip,
        data: MissionShareData,
        alarmSound: AlarmSound?,
    ): File? {
        // Stops with null before any export when the dimensions can't be read, because the overlay
        // bitmap must match the clip's width and height exactly.
        val size = videoSize(clip.file) ?: return null
        val overlay = MissionOverlayRenderer.render(data, size.first, size.second)

        val videoItem =
            EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(clip.file)))
                .setRemoveAudio(true)
                .setEffects(
                    Effects(
                        emptyList<AudioProcessor>(),
                        listOf(OverlayEffect(listOf(BitmapOverlay.createStaticBitmapOverlay(overlay)))),
                    ),
                )
                .build()
        // The video is the first sequence, and the optional soundtrack runs alongside it as a
        // parallel sequence rather than after it.
        val sequences = mutableListOf(EditedMediaItemSequence.Builder(videoItem).build())

        soundtrack(context, alarmSound)?.let { sequences.add(it) }

        val dir = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
        // The random UUID name keeps each export from overwriting an earlier one that may still be
        // shared.
        val output = File(dir, "share-${UUID.randomUUID()}.mp4")
        return try {
            val composition = Composition.Builder(sequences).build()
            transform(context, composition, output)
            // A missing or zero-length file is treated as a failed export even when the
            // transformer reported completion.
            if (output.exists() && output.length() > 0L) output else null
        } catch (error: Throwable) {
            Log.w(TAG, "Mission clip export failed", error)
            output.delete()
            null
        }
    }

    fun discard(file: File?) {
        file?.delete()
    }

    private fun soundtrack(context: Context, sound: AlarmSound?): EditedMediaItemSequence? {
        val uri = soundUri(context, sound) ?: return null
        val downmix =
            ChannelMixingAudioProcessor().apply {
                // Mono and stereo inputs each get a matrix that keeps their channel count and
                // scales every sample by ALARM_MIX_GAIN.
                putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(1, 1).scaleBy(ALARM_MIX_GAIN))
                putChannelMixingMatrix(ChannelMixingMatrix.createForConstantGain(2, 2).scaleBy(ALARM_MIX_GAIN))
            }
        val item =
            EditedMediaItem.Builder(MediaItem.fromUri(uri))
                .setRemoveVideo(true)
                .setEffects(Effects(listOf(downmix), emptyList()))
                .build()
        // Looping lets a short alarm sound repeat across the length of the video sequence.
        return EditedMediaItemSequence.Builder(item).setIsLooping(true).build()
    }

    fun soundUri(context: Context, sound: AlarmSound?): Uri? {
        if (sound == null) return null
        // A custom recording stored as `<customId>.m4a` under filesDir/sounds takes priority, but
        // only if that file exists.
        sound.customId?.let { id ->
            val file = File(File(context.filesDir, "sounds"), "$id.m4a")
            if (file.exists()) return Uri.fromFile(file)
        }
        // Otherwise the sound falls back to the bundled raw resource, addressed by an
        // android.resource URI.
        return Uri.parse("android.resource://${context.packageName}/${AlarmSoundCatalog.rawResId(sound)}")
    }

    private fun videoSize(file: File): Pair<Int, Int>? =
        runCatching {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(file.absolutePath)
                val width = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = retriever.metadataInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                // Missing, non-numeric, zero or negative width or height makes the size unusable.
                if (width != null && height != null && width > 0 && height > 0) Pair(width, height) else null
            }
        }.getOrNull()

    private fun MediaMetadataRetriever.metadataInt(key: Int): Int? = extractMetadata(key)?.toIntOrNull()

    private suspend fun transform(context: Context, composition: Composition, output: File) {
        // The transformer is built and started on Main, and its callbacks are delivered on the
        // main looper.
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val transformer =
                    Transformer.Builder(context)
                        .setLooper(Looper.getMainLooper())
                        .addListener(
                            object : Transformer.Listener {
                                override fun onCompleted(composition: Composition, result: ExportResult) {
                                    // The isActive check prevents resuming a continuation that was
                                    // already cancelled.
                                    if (continuation.isActive) continuation.resume(Unit)
                                }

                                override fun onError(
                                    composition: Composition,
                                    result: ExportResult,
                                    exception: ExportException,
                                ) {
                                    // Cancelling with the ExportException makes the suspended call
                                    // fail, which `export` catches.
                                    if (continuation.isActive) continuation.cancel(exception)
                                }
                            },
                        )
                        .build()
                // Cancelling the calling coroutine also stops the running export.
                continuation.invokeOnCancellation { transformer.cancel() }
                transformer.start(composition, output.absolutePath)
            }
        }
    }
}
