/*
 * Wraps a MediaPipe pose landmarker in live-stream mode. detect submits frames asynchronously, and
 * each result arrives through the result listener. There it is reduced to a single DetectedPose
 * holding selected joints and joint angles, then passed to onPose. The landmarker is created with
 * the GPU delegate and falls back to CPU. If both fail it stays null, and detect and close then do
 * nothing. Timestamps passed to detect must increase, and stale ones are dropped before reaching
 * the landmarker.
 */
package com.galveno.pushclock.camera

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import kotlin.math.sqrt

internal class PoseLandmarkerHelper(
    context: Context,
    private val onPose: (DetectedPose?) -> Unit,
) {
    /**
     * Both creation attempts can throw; runCatching turns a CPU failure into null rather than
     * failing construction.
     */
    private var landmarker = try {
        createLandmarker(context, Delegate.GPU)
    } catch (t: Throwable) {
        Log.w(TAG, "GPU delegate unavailable, falling back to CPU", t)
        runCatching { createLandmarker(context, Delegate.CPU) }.getOrNull()
    }
    /**
     * Starts at the smallest Long so the very first frame always passes the timestamp check in
     * detect.
     */
    @Volatile private var lastTimestampMs = Long.MIN_VALUE

    private fun createLandmarker(context: Context, delegate: Delegate): PoseLandmarker {
        val base = BaseOptions.builder()
            .setModelAssetPath(MODEL_ASSET)
            .setDelegate(delegate)
            .build()
        return PoseLandmarker.createFromOptions(
            context,
            PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(base)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setNumPoses(1)
                .setResultListener { result, _ -> onPose(result.extractPose()) }
                .setErrorListener { }
                .build(),
        )
    }

    fun detect(bitmap: Bitmap, timestampMs: Long) {
        // Live-stream mode requires strictly increasing timestamps, so a repeated or earlier frame
        // is skipped here rather than handed to the landmarker.
        if (timestampMs <= lastTimestampMs) return
        lastTimestampMs = timestampMs
        val image = BitmapImageBuilder(bitmap).build()
        runCatching { landmarker?.detectAsync(image, timestampMs) }
        // Detection failures are ignored.
    }

    fun close() {
        landmarker?.close()
        // Nulling the field makes later detect calls skip detection instead of reaching a closed
        // landmarker.
        landmarker = null
    }

    private fun PoseLandmarkerResult?.extractPose(): DetectedPose? {
        // No result, no pose or an empty landmark list all map to null, the same as having no
        // detection at all.
        val l = this?.landmarks()?.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        fun j(i: Int): DetectedJoint? =
            if (i >= l.size) null
            else l[i].let { lm ->
                DetectedJoint(lm.x(), lm.y(), lm.visibility().orElse(0f))
            }

        fun angle(a: DetectedJoint?, b: DetectedJoint?, c: DetectedJoint?): Double? {
            // Joints at or below 0.1 confidence yield a null angle, a looser cutoff than the 0.5
            // that PlankVerifier applies to joints.
            if (a == null || a.confidence <= 0.1f) return null
            if (b == null || b.confidence <= 0.1f) return null
            if (c == null || c.confidence <= 0.1f) return null

            val v1x = a.x - b.x; val v1y = a.y - b.y
            val v2x = c.x - b.x; val v2y = c.y - b.y
            val dot = v1x * v2x + v1y * v2y
            val m1 = sqrt((v1x * v1x + v1y * v1y).toDouble()).toFloat()
            val m2 = sqrt((v2x * v2x + v2y * v2y).toDouble()).toFloat()
            // Coincident points give 0 degrees instead of dividing by zero.
            if (m1 == 0f || m2 == 0f) return 0.0
            val cosine = dot / (m1 * m2)
            // Clamping keeps float rounding from pushing the cosine outside acos's domain.
            // Example: a (0,0), b (1,0), c (1,1) gives dot 0 and 90 degrees.
            return Math.toDegrees(kotlin.math.acos(cosine.coerceIn(-1f, 1f).toDouble()))
        }

        // Indices follow the pose model's landmark numbering; any index past the end of the list
        // yields a null joint.
        val leftShoulder = j(11); val rightShoulder = j(12)
        val leftElbow = j(13); val rightElbow = j(14)
        val leftWrist = j(15); val rightWrist = j(16)
        val leftHip = j(23); val rightHip = j(24)
        val leftKnee = j(25); val rightKnee = j(26)
        val leftAnkle = j(27); val rightAnkle = j(28)
        val leftHeel = j(29); val rightHeel = j(30)
        val leftFootIndex = j(31); val rightFootIndex = j(32)

        return DetectedPose(
            leftShoulder = leftShoulder, rightShoulder = rightShoulder,
            leftElbow = leftElbow, rightElbow = rightElbow,
            leftWrist = leftWrist, rightWrist = rightWrist,
            leftHip = leftHip, rightHip = rightHip,
            leftKnee = leftKnee, rightKnee = rightKnee,
            leftAnkle = leftAnkle, rightAnkle = rightAnkle,
            leftHeel = leftHeel, rightHeel = rightHeel,
            leftFootIndex = leftFootIndex, rightFootIndex = rightFootIndex,
            leftElbowAngle = angle(leftShoulder, leftElbow, leftWrist),
            rightElbowAngle = angle(rightShoulder, rightElbow, rightWrist),
            leftKneeAngle = angle(leftHip, leftKnee, leftAnkle),
            rightKneeAngle = angle(rightHip, rightKnee, rightAnkle),
            leftHipAngle = angle(leftShoulder, leftHip, leftKnee),
            rightHipAngle = angle(rightShoulder, rightHip, rightKnee),
        )
    }

    private companion object {
        const val TAG = "PoseLandmarkerHelper"
        const val MODEL_ASSET = "pose_landmarker_full.task"
    }
}
