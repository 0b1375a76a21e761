package com.galveno.pushclock.video

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.Window
import androidx.lifecycle.LifecycleOwner

/**
 * Records mission frames into a share clip.
 *
 * [finish] stops recording, waits for the recorder, and tags the recording with the
 * exercise the user did.
 */
class MissionRecordingSession(context: Context) {
    private val appContext = context.applicationContext
    private val recorder = MissionVideoRecorder(appContext.cacheDir)
    private var recording = false
    private var startedAtMs = 0L
    private var capturer: ScreenFaceCapturer? = null

    var clip: MissionShareClip? = null
        private set

    /** Arms the recorder. */
    fun begin(enabled: Boolean, isPreview: Boolean) {
        // A repeat call is ignored, so the start time and armed recorder are not reset
        // mid-recording.
        if (recording || !enabled || isPreview) return
        recording = true
        startedAtMs = SystemClock.elapsedRealtime()
        recorder.arm()
    }

    /** Arms the recorder and starts capturing the screen (optionally with the face) into the clip. */
    fun beginScreenCapture(
        enabled: Boolean,
        isPreview: Boolean,
        window: Window,
        lifecycleOwner: LifecycleOwner,
        withFace: Boolean,
    ) {
        if (recording || !enabled || isPreview) return
        recording = true
        startedAtMs = SystemClock.elapsedRealtime()
        recorder.arm()
        capturer = ScreenFaceCapturer(appContext) { bitmap, timestampNs, onConsumed ->
            recorder.append(bitmap, timestampNs, onConsumed)
        }.also { it.start(window, lifecycleOwner, withFace) }
    }

    /** Appends one frame to the clip. No-op unless recording. */
    fun appendFrame(bitmap: Bitmap, timestampNs: Long = System.nanoTime()) {
        if (!recording) return
        recorder.append(bitmap, timestampNs)
    }

    /** Stops recording and seals the clip, tagged with the exercise and count.
     * Returns the existing clip if already finished. */
    suspend fun finish(resolvedId: String?, count: Int): MissionShareClip? {
        // Repeat calls return the same clip until teardown clears it.
        clip?.let { return it }
        if (!recording) return null
        // Cleared before stopping the capturer so that appendFrame drops any frames that still
        // arrive.
        recording = false
        capturer?.stop()
        capturer = null
        val elapsedMs = SystemClock.elapsedRealtime() - startedAtMs
        // With no file, clip stays null and recording is already off, so later calls return null.
        val file = recorder.finish() ?: return null
        val stat = MissionShareStat.forMission(resolvedId)
        return MissionShareClip(
            file = file,
            exerciseName = stat.name,
            count = if (stat.counts) count.coerceAtLeast(0) else 0,
            unit = stat.unit,
            elapsedMs = elapsedMs,
        ).also { clip = it }
    }

    /** Stops capturing and releases the recorder and the clip. */
    fun teardown() {
        recording = false
        capturer?.stop()
        capturer = null
        recorder.release(clip?.file)
        clip = null
    }
}
