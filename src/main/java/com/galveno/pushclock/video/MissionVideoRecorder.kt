/*
 * Records a mission clip by passing bitmaps to a BitmapVideoEncoder on its own handler thread, and
 * only that thread reads or writes the recording state. arm() moves IDLE to ARMED. The first frame
 * appended after that sets the video size and starts the encoder, and each later frame is timed
 * relative to that first frame. finish() closes the encoder and suspends until the file is ready
 * or a timeout passes. release() finishes, deletes a given file and quits the thread.
 */
package com.galveno.pushclock.video

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class MissionVideoRecorder(private val cacheDir: File) {

    private enum class State { IDLE, ARMED, RECORDING, FINISHED, FAILED }

    private val thread = HandlerThread("mission-recorder").apply { start() }
    private val handler = Handler(thread.looper)

    private var state = State.IDLE
    private var encoder: BitmapVideoEncoder? = null
    private var outputFile: File? = null
    private var baseNs = -1L
    /**
     * Counts frames posted but not yet handled, and is read from the caller's thread, so it is
     * atomic.
     */
    private val pending = AtomicInteger(0)

    fun arm() {
        handler.post { if (state == State.IDLE) state = State.ARMED }
    }

    fun append(bitmap: Bitmap, timestampNs: Long, onConsumed: (() -> Unit)? = null) {
        // A dropped frame still invokes onConsumed, so the caller always gets its bitmap back.
        if (pending.get() >= MAX_PENDING_FRAMES) {
            onConsumed?.invoke()
            return
        }
        pending.incrementAndGet()
        handler.post {
            try {
                appendOnThread(bitmap, timestampNs)
            } finally {
                pending.decrementAndGet()
                onConsumed?.invoke()
            }
        }
    }

    suspend fun finish(timeoutMs: Long = FINISH_TIMEOUT_MS): File? =
        suspendCancellableCoroutine { continuation ->
            val resumed = AtomicInteger(0)

            val timeoutHandler = Handler(Looper.getMainLooper())
            val runnable = Runnable {
                if (resumed.compareAndSet(0, 1) && continuation.isActive) continuation.resume(null)
            }
            timeoutHandler.postDelayed(runnable, timeoutMs)

            handler.post {
                val result = finishOnThread()
                timeoutHandler.removeCallbacksAndMessages(null)
                if (resumed.compareAndSet(0, 1) && continuation.isActive) {
                    continuation.resume(result)
                }
            }
        }

    fun release(discard: File?) {
        handler.post {
            finishOnThread()
            discard?.let { file ->
                file.delete()
            }
            thread.quitSafely()
        }
    }

    private fun appendOnThread(bitmap: Bitmap, timestampNs: Long) {
        if (state == State.ARMED) {
            startEncoder(bitmap)
        }
        val enc = encoder ?: return
        if (state != State.RECORDING || !enc.isRecording) return

        if (baseNs < 0) baseNs = timestampNs
        // Nanoseconds become microseconds, e.g. 1_500_000_000 with base 1_000_000_000 gives
        // 500_000.
        val pts = (timestampNs - baseNs) / 1_000L
        // Frames past 240 s are skipped, but the encoder stays open until finish.
        if (pts >= MAX_DURATION_US) return

        enc.encodeFrame(bitmap, pts)
    }

    private fun startEncoder(first: Bitmap) {
        val file = File(clipDir(), "mission-${UUID.randomUUID()}.mp4")
        val enc = BitmapVideoEncoder(first.width, first.height)
        if (enc.start(file)) {
            encoder = enc
            outputFile = file
            state = State.RECORDING
        } else {
            file.delete()
            state = State.FAILED
        }
    }

    private fun finishOnThread(): File? {
        // If recording never started, failed or already finished, this returns null, and later
        // frames are ignored.
        if (state != State.RECORDING) {
            state = State.FINISHED
            return null
        }
        state = State.FINISHED
        val ok = encoder?.finish() ?: false
        val file = outputFile
        encoder = null
        outputFile = null
        // The file is kept only if the encoder finished cleanly and the file is not empty;
        // otherwise it is deleted.
        return if (ok && file != null && file.exists() && file.length() > 0) file
        else {
            file?.delete()
            null
        }
    }

    private fun clipDir(): File = File(cacheDir, CLIP_DIR).apply { mkdirs() }

    companion object {
        const val CLIP_DIR = "mission_clips"
        private const val MAX_DURATION_US = 240_000_000L
        // Frames arriving while this many are still queued are dropped, so the
        // backlog on the recorder thread stays small and finish() isn't delayed.
        private const val MAX_PENDING_FRAMES = 2
        // How long finish() waits before resuming with no file.
        private const val FINISH_TIMEOUT_MS = 3_000L
    }
}
