// Stand-in for MediaPipe Tasks' PoseLandmarker (com.google.mediapipe:tasks-vision is not served by
// Maven Central). It runs no model: the model asset (src/main/assets/pose_landmarker_full.task, a
// small placeholder) names marker colours, and each landmark is read from the frame itself as the
// centre of the pixels in its marker colour (red and blue fixed, green = the landmark's index).
// A frame with no marker pixels gives no pose; a landmark whose marker is absent gets visibility 0.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarker private constructor(
    private val options: PoseLandmarkerOptions,
    private val landmarkCount: Int,
    private val markerRed: Int,
    private val markerBlue: Int,
) {
    private var closed = false

    fun interface ResultListener<R, I> {
        fun run(result: R, input: I)
    }

    fun interface ErrorListener {
        fun onError(error: RuntimeException)
    }

    class PoseLandmarkerOptions private constructor(
        val baseOptions: BaseOptions?,
        val runningMode: RunningMode,
        val numPoses: Int,
        val resultListener: ResultListener<PoseLandmarkerResult, MPImage>?,
        val errorListener: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.LIVE_STREAM
            private var numPoses = 1
            private var resultListener: ResultListener<PoseLandmarkerResult, MPImage>? = null
            private var errorListener: ErrorListener? = null

            fun setBaseOptions(value: BaseOptions): Builder = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode): Builder = apply { runningMode = value }
            fun setNumPoses(value: Int): Builder = apply { numPoses = value }
            fun setResultListener(value: ResultListener<PoseLandmarkerResult, MPImage>): Builder =
                apply { resultListener = value }
            fun setErrorListener(value: ErrorListener): Builder = apply { errorListener = value }
            fun build(): PoseLandmarkerOptions =
                PoseLandmarkerOptions(baseOptions, runningMode, numPoses, resultListener, errorListener)
        }

        companion object {
            @JvmStatic fun builder(): Builder = Builder()
        }
    }

    /** Detects on [image] and hands the result to the result listener (synchronously here). */
    fun detectAsync(image: MPImage, timestampMs: Long) {
        check(!closed) { "PoseLandmarker is closed" }
        val result = try {
            PoseLandmarkerResult(detect(image))
        } catch (e: RuntimeException) {
            options.errorListener?.onError(e)
            return
        }
        options.resultListener?.run(result, image)
    }

    fun close() {
        closed = true
    }

    private fun detect(image: MPImage): List<List<NormalizedLandmark>> {
        val bitmap = image.bitmap
        val w = bitmap.width
        val h = bitmap.height
        if (w == 0 || h == 0) return emptyList()
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val sumX = DoubleArray(landmarkCount)
        val sumY = DoubleArray(landmarkCount)
        val hits = IntArray(landmarkCount)
        for (i in pixels.indices) {
            val c = pixels[i]
            if ((c ushr 24) != 0xFF) continue
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            if (r != markerRed || b != markerBlue || g >= landmarkCount) continue
            sumX[g] += (i % w) + 0.5
            sumY[g] += (i / w) + 0.5
            hits[g]++
        }
        // No marker at all: no person in the frame.
        if (hits.all { it == 0 }) return emptyList()
        val pose = List(landmarkCount) { k ->
            if (hits[k] == 0) NormalizedLandmark(0f, 0f, 0f)
            else NormalizedLandmark((sumX[k] / hits[k] / w).toFloat(), (sumY[k] / hits[k] / h).toFloat(), 1f)
        }
        return listOf(pose)
    }

    companion object {
        /** Reads the model asset named in [options]; a missing asset throws, as a missing model does. */
        @JvmStatic
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions): PoseLandmarker {
            val path = requireNotNull(options.baseOptions?.modelAssetPath) { "no model asset path" }
            val settings = context.assets.open(path).bufferedReader().useLines { lines ->
                lines.map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") && it.contains('=') }
                    .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim().toInt() }
            }
            return PoseLandmarker(
                options,
                landmarkCount = settings["landmarks"] ?: 33,
                markerRed = settings["marker_red"] ?: 254,
                markerBlue = settings["marker_blue"] ?: 1,
            )
        }
    }
}
