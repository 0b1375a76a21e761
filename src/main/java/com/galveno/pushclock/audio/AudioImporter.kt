package com.galveno.pushclock.audio

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume

/**
 * Normalizes a picked audio URI into a cached AAC/M4A [File] of at most 5 min.
 * Touches no repository or foreground state, so the caller owns registration and the import error UI.
 *
 * Cancellation-safe: the Media3 [Transformer] is cancelled if the awaiting coroutine cancels, and a
 * partial [File] is always deleted on any failure.
 */
object AudioImporter {

    private const val TAG = "AudioImporter"

    /** Max time-span copied from a source. */
    const val SOURCE_CAP_MS = 300_000L
    private const val ORPHAN_AGE_MS = 24 * 60 * 60 * 1000L

    suspend fun normalize(context: Context, uri: Uri): ImportResult {
        // The "import-" prefix lets sweepCache remove files left behind by an import that died
        // mid-way.
        val dest = File(context.cacheDir, "import-${UUID.randomUUID()}.m4a")
        // Transformer is built and started inside this block, so its listener callbacks arrive on
        // the main looper. Cancellation posts back to the same thread.
        val error = withContext(Dispatchers.Main) { runExport(context, uri, dest) }
        // Checking, probing and deleting the output is blocking file work, so it runs on IO after
        // the export settles.
        return withContext(Dispatchers.IO) { finish(dest, error) }
    }

    /** Runs one Media3 export; returns null on success or the failure. */
    private suspend fun runExport(context: Context, source: Uri, dest: File): Throwable? =
        suspendCancellableCoroutine { cont ->
            val clipped = MediaItem.Builder()
                .setUri(source)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setEndPositionMs(SOURCE_CAP_MS)
                        .build(),
                )
                .build()
            // Video tracks are dropped so a video source still yields an audio-only file.
            val edited = EditedMediaItem.Builder(clipped).setRemoveVideo(true).build()
            val transformer = Transformer.Builder(context)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, result: ExportResult) {
                        // The isActive check prevents a second resume after cancellation or a
                        // synchronous start failure has already settled the continuation.
                        if (cont.isActive) cont.resume(null)
                    }

                    override fun onError(
                        composition: Composition,
                        result: ExportResult,
                        exception: ExportException,
                    ) {
                        if (cont.isActive) cont.resume(exception)
                    }
                })
                .build()
            cont.invokeOnCancellation {
                // Transformer must be manipulated on its application thread; main is safe here.
                Handler(Looper.getMainLooper()).post { runCatching { transformer.cancel() } }
            }
            // A synchronous throw from start resumes with that throwable, so finish still deletes
            // any partial output.
            runCatching { transformer.start(edited, dest.absolutePath) }
                .onFailure { if (cont.isActive) cont.resume(it) }
        }

    /** Validates the export result; a silently-empty/near-empty file is treated as a failure. */
    private fun finish(dest: File, error: Throwable?): ImportResult {
        // Even with no error, a missing or zero-length output fails; classify(null) then yields
        // UNKNOWN.
        if (error != null || !dest.exists() || dest.length() == 0L) {
            dest.delete()
            val reason = classify(error)
            Log.w(TAG, "Import failed ($reason)", error)
            return ImportResult.Failure(reason, error)
        }
        val durationMs = probeDurationMs(dest)
        // An unreadable duration or one under 500 ms is rejected as TOO_SHORT, and the file is
        // removed.
        if (durationMs == null || durationMs < 500L) {
            dest.delete()
            Log.w(TAG, "Import produced no usable audio (duration=$durationMs)")
            return ImportResult.Failure(ImportResult.Reason.TOO_SHORT)
        }
        return ImportResult.Success(
            dest,
            durationMs,
            durationMs >= SOURCE_CAP_MS - 250L,
        )
    }

    /** Maps Media3 [ExportException] error codes to an import failure reason. */
    private fun classify(error: Throwable?): ImportResult.Reason {
        // Codes not listed here, and any non-ExportException, map to UNKNOWN.
        return when ((error as? ExportException)?.errorCode) {
            3003,
            4003,
            3001,
            4001 -> ImportResult.Reason.UNSUPPORTED
            2000,
            2001,
            2002,
            2004,
            2005,
            2006,
            2008 -> ImportResult.Reason.IO
            else -> ImportResult.Reason.UNKNOWN
        }
    }

    private fun probeDurationMs(file: File): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** Best-effort display title (filename, no extension) from the picked URI. */
    fun displayName(context: Context, uri: Uri): String? =
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                // Only the last extension is cut, e.g. "a.b.mp3" gives "a.b". The result is capped
                // at 40 chars, and blank becomes null.
                cursor.getString(0)?.substringBeforeLast('.')?.trim()?.take(40)?.takeIf { it.isNotEmpty() }
            }
        }.getOrNull()

    /** Deletes orphaned import/recording scratch files older than 24 h (never throws). */
    fun sweepCache(context: Context) {
        runCatching {
            val cutoff = System.currentTimeMillis() - ORPHAN_AGE_MS
            context.cacheDir.listFiles()?.forEach { f ->
                if ((f.name.startsWith("import-") || f.name.startsWith("recording-")) &&
                    f.lastModified() < cutoff
                ) {
                    f.delete()
                }
            }
        }
    }
}
