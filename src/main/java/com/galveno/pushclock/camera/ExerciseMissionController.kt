/*
 * Runs the camera side of an exercise mission. It binds CameraX preview and analysis to a
 * lifecycle, turns each analysis frame into an upright bitmap, and feeds it to pose detection.
 * Detection results go through the rep-counting strategy on the callback thread, then are
 * published on the main thread as state flows for the UI: smoothed pose, count, phase, hint and
 * joint gating. bind must be called first, because it stores the owner, preview and completion
 * callback that flipCamera reuses when rebinding. The completion callback fires at most once, and
 * close releases the detector and the analysis thread.
 */
package com.galveno.pushclock.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class ExerciseMissionController(
    private val context: Context,
    private val strategy: RepCountingStrategy
) {
    val target: Int = strategy.target

    /**
     * A single thread runs analyze, so frames are processed one at a time in arrival order.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private val _pose = MutableStateFlow<DetectedPose?>(null)
    val pose = _pose.asStateFlow()
    // Temporal smoothing to stabilize landmarks shown to UI
    private val smoother = PoseSmoother()

    private val _count = MutableStateFlow(0)
    val count = _count.asStateFlow()

    private val _phase = MutableStateFlow(PushUpPhase.IDLE)
    val phase = _phase.asStateFlow()

    // Hint text from the strategy, starting with its default.
    private val _repHint = MutableStateFlow(strategy.repHint)
    val repHint = _repHint.asStateFlow()

    // Size of the latest rotated analysis frame
    private val _imageSize = MutableStateFlow(Size(0, 0))
    /**
     * Stays 0×0 until the first frame has been analysed.
     */
    val imageSize = _imageSize.asStateFlow()

    // Whether current strategy's required joints are confidently in frame (for gating UI like counter)
    private val _requiredJointsInFrame = MutableStateFlow(false)
    val requiredJointsInFrame = _requiredJointsInFrame.asStateFlow()

    // 前后置摄像头（默认前置）
    private val _isFrontCamera = MutableStateFlow(true)
    val isFrontCamera = _isFrontCamera.asStateFlow()

    // Optional callback for each processed frame (bitmap, timestampNs)
    var onFrameCaptured: ((Bitmap, Long) -> Unit)? = null

    /**
     * update runs before the post, so the strategy's state has already advanced when the
     * main-thread block copies count, phase and hint into the flows.
     */
    private val helper = PoseLandmarkerHelper(context) { p ->
        // Always compute off the main thread
        val updated = strategy.update(p)
        main.post {
            // Provide smoothed pose to UI to avoid jitter
            _pose.value = smoother.smooth(p)

            // Update requiredJointsInFrame for gating
            _requiredJointsInFrame.value = p?.let { strategy.requiredJointsInFrame(it) } == true
            // The count is copied only when update reported a new rep, while the phase and hint
            // are copied on every frame.
            if (updated) _count.value = strategy.count
            _phase.value = strategy.phase
            // Always refresh hint to keep UI in sync with gating
            _repHint.value = strategy.repHint

            // The completed flag stops onComplete from running again on later frames once the
            // target is met; nothing in this class ever clears it.
            if (!completed && strategy.isComplete()) {
                completed = true
                onComplete?.invoke()
            }
        }
    }

    /**
     * Read and written only inside the main-thread posts above.
     */
    private var completed = false
    private var onComplete: (() -> Unit)? = null

    private var boundOwner: LifecycleOwner? = null
    private var boundPreview: PreviewView? = null

    /**
     * Must run before flipCamera can affect the camera, because bindCamera returns early while the
     * owner or preview is unset.
     */
    fun bind(lifecycleOwner: LifecycleOwner, previewView: PreviewView, onComplete: () -> Unit) {
        this.onComplete = onComplete
        this.boundOwner = lifecycleOwner
        this.boundPreview = previewView
        bindCamera()
    }

    fun flipCamera() {
        // Toggling before rebinding lets bindCamera pick the new lens and lets analyze switch its
        // mirroring for later frames.
        _isFrontCamera.value = !_isFrontCamera.value
        bindCamera()
    }

    private fun bindCamera() {
        val owner = boundOwner ?: return
        val previewView = boundPreview ?: return
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so provider setup and binding happen on the main
        // thread.
        providerFuture.addListener({
            val provider = providerFuture.get()

            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }

            // Asks for 640×480 frames, falling back to the closest smaller size and then a larger
            // one if that size is not offered.
            val resolutionSelector = ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(640, 480),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                    )
                )
                .build()

            // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed, and
            // RGBA output lets toBitmap convert the image directly.
            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(resolutionSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build().also { analysisUseCase ->
                    analysisUseCase.setAnalyzer(analysisExecutor) { image ->
                        analyze(image)
                    }
                }

            // Unbinding everything first means a flip replaces the old camera's use cases instead
            // of adding to them.
            provider.unbindAll()
            val cameraSelector = if (_isFrontCamera.value) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            provider.bindToLifecycle(owner, cameraSelector, preview, analysis)
        }, ContextCompat.getMainExecutor(context))
    }

    private fun analyze(imageProxy: ImageProxy) {
        try {
            // Convert RGBA_8888 ImageProxy to Bitmap
            val bitmap = imageProxy.toBitmap()
            // Apply rotation from image info
            val matrix = Matrix().apply {
                // Rotation comes first, then a horizontal flip for the front camera, so the
                // detector receives an upright, left-right mirrored bitmap.
                postRotate(imageProxy.imageInfo.rotationDegrees.toFloat())
                // Mirror frames from the front camera
                if (_isFrontCamera.value) postScale(-1f, 1f)
            }
            // For example, a 640×480 frame with rotationDegrees 90 becomes a 480×640 bitmap, and
            // that size is what imageSize reports.
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // Update latest frame size
            _imageSize.value = Size(rotated.width, rotated.height)
            // Timestamp in milliseconds for MediaPipe VIDEO mode
            val timestampMs = imageProxy.imageInfo.timestamp / 1_000_000
            // Emit callback with rotated bitmap and nanosecond timestamp
            onFrameCaptured?.invoke(rotated, imageProxy.imageInfo.timestamp)
            helper.detect(rotated, timestampMs)
        } catch (e: Exception) {
            // Drop the frame on failure
        } finally {
            // Closing in finally releases the frame even when processing throws; without it,
            // CameraX would stop delivering new frames to the analyzer.
            imageProxy.close()
        }
    }

    /**
     * Releases the detector, then stops the analysis thread from accepting new frames, though a
     * frame already being analysed may still finish.
     */
    fun close() {
        helper.close()
        analysisExecutor.shutdown()
    }
}
