package com.galveno.pushclock.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Window
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Captures the Activity window at a steady rate while a non-camera mission runs, optionally with
 * the front camera's picture of the user in a round inset. Each frame goes to [onFrame] with its
 * capture time in ns; the next frame is taken only after the previous one's onConsumed was called.
 */
class ScreenFaceCapturer(
    context: Context,
    private val onFrame: (Bitmap, Long, () -> Unit) -> Unit,
) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var window: Window? = null
    private var running = false
    @Volatile private var inFlight = false
    @Volatile private var latestFace: Bitmap? = null
    private var faceAnalysis: ImageAnalysis? = null
    private var faceExecutor: ExecutorService? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            captureFrame()
            main.postDelayed(this, FRAME_INTERVAL_MS)
        }
    }

    /** Starts capturing [window]; with [withFace], also binds the front camera to [lifecycleOwner]. */
    fun start(window: Window, lifecycleOwner: LifecycleOwner, withFace: Boolean) {
        main.post {
            if (running) return@post
            this.window = window
            running = true
            if (withFace) startFace(lifecycleOwner)
            main.post(tick)
        }
    }

    fun stop() {
        main.post {
            running = false
            main.removeCallbacks(tick)
            window = null
            faceAnalysis?.let { analysis ->
                runCatching { ProcessCameraProvider.getInstance(appContext).get().unbind(analysis) }
            }
            faceAnalysis = null
            faceExecutor?.shutdown()
            faceExecutor = null
            latestFace = null
        }
    }

    private fun captureFrame() {
        if (inFlight) return
        val view = window?.decorView ?: return
        if (view.width == 0 || view.height == 0) return
        val scale = min(1f, MAX_SIDE.toFloat() / max(view.width, view.height))
        val w = ((view.width * scale).toInt() and 1.inv()).coerceAtLeast(2)
        val h = ((view.height * scale).toInt() and 1.inv()).coerceAtLeast(2)
        val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        canvas.save()
        canvas.scale(w.toFloat() / view.width, h.toFloat() / view.height)
        view.draw(canvas)
        canvas.restore()
        latestFace?.let { drawFace(canvas, it, w, h) }
        inFlight = true
        onFrame(frame, System.nanoTime()) { inFlight = false }
    }

    /** Draws [face] center-cropped into a circle in the top-right corner. */
    private fun drawFace(canvas: Canvas, face: Bitmap, w: Int, h: Int) {
        val d = min(w, h) * FACE_FRACTION
        val margin = d * 0.15f
        val dst = RectF(w - margin - d, margin, w - margin, margin + d)
        val side = min(face.width, face.height)
        val src = android.graphics.Rect((face.width - side) / 2, (face.height - side) / 2, (face.width + side) / 2, (face.height + side) / 2)
        canvas.save()
        canvas.clipPath(Path().apply { addOval(dst, Path.Direction.CW) })
        canvas.drawBitmap(face, src, dst, paint)
        canvas.restore()
    }

    private fun startFace(lifecycleOwner: LifecycleOwner) {
        val executor = Executors.newSingleThreadExecutor()
        faceExecutor = executor
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()
        analysis.setAnalyzer(executor) { image ->
            try {
                val bitmap = image.toBitmap()
                // Upright and mirrored, as the user sees themself.
                val matrix = Matrix().apply {
                    postRotate(image.imageInfo.rotationDegrees.toFloat())
                    postScale(-1f, 1f)
                }
                latestFace = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } catch (e: Exception) {
                // A frame that cannot be converted keeps the previous face.
            } finally {
                image.close()
            }
        }
        faceAnalysis = analysis
        val providerFuture = ProcessCameraProvider.getInstance(appContext)
        providerFuture.addListener({
            if (!running || faceAnalysis !== analysis) return@addListener
            runCatching {
                providerFuture.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, analysis)
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 1000L / 15
        const val MAX_SIDE = 1280
        const val FACE_FRACTION = 0.3f
    }
}
