/*
 * Turns live camera frames into pose-verifier progress for a timed mission. bind records the
 * lifecycle owner, preview view and completion callback, then bindCamera attaches a preview and an
 * RGBA analysis stream to the chosen camera. Each frame passes through analyze, which rotates and
 * optionally mirrors it before pose detection. The detection callback updates the verifier, then
 * copies its state into the StateFlows on the main thread and fires onComplete the first time the
 * verifier reports completion. close releases the detector and stops the analysis thread.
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared CameraX + pose plumbing for timed missions. Each activity supplies a verifier and
 * gets a live preview, per-frame pose detection, and observable verifier state.
 *
 * Lifecycle: call [bind] to start the camera and [close] to release analyzer resources.
 */
class TimedMissionController(
    private val context: Context,
    private val verifier: TimedPoseVerifier,
) {
    /** Goal duration in whole seconds. */
    val targetSeconds: Int = verifier.target.toInt()

    /**
     * A single thread runs analyze serially, so frames are handled one at a time in arrival order;
     * close shuts it down.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private val _pose = MutableStateFlow<DetectedPose?>(null)
    val pose: StateFlow<DetectedPose?> = _pose.asStateFlow()
    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()
    private val _activeSeconds = MutableStateFlow(0)
    val activeSeconds: StateFlow<Int> = _activeSeconds.asStateFlow()
    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()
    private val _preconditionMet = MutableStateFlow(false)
    val preconditionMet: StateFlow<Boolean> = _preconditionMet.asStateFlow()
    /**
     * Written from the analysis thread rather than the main thread; it holds the rotated frame
     * size, for example 480x640 for a 640x480 frame rotated 90 degrees.
     */
    private val _imageSize = MutableStateFlow(Size(0, 0))
    val imageSize: StateFlow<Size> = _imageSize.asStateFlow()
    private val _requiredJointsInFrame = MutableStateFlow(false)
    val requiredJointsInFrame: StateFlow<Boolean> = _requiredJointsInFrame.asStateFlow()
    /**
     * Starts on the front camera; analyze reads it per frame to decide whether to mirror, and
     * bindCamera reads it to pick the lens.
     */
    private val _isFrontCamera = MutableStateFlow(true)
    val isFrontCamera: StateFlow<Boolean> = _isFrontCamera.asStateFlow()

    /**
     * Set and read only inside the main-thread runnable, so onComplete fires at most once per
     * controller even though the verifier stays complete on later frames.
     */
    private var completed = false
    private var onComplete: (() -> Unit)? = null

    /**
     * Called on the analysis thread before detection, with the rotated bitmap and the raw frame
     * timestamp in nanoseconds, not milliseconds.
     */
    var onFrameCaptured: ((Bitmap, Long) -> Unit)? = null

    /**
     * The verifier is fed wall-clock time here, not the frame timestamp given to detect. The
     * verifier's values are read again when the posted runnable runs on the main thread.
     */
    private val helper = PoseLandmarkerHelper(context) { result ->
        val nowMs = System.currentTimeMillis()
        verifier.update(result, nowMs)
        main.post {
            _pose.value = result
            _progress.value = verifier.progress.toFloat()
            _activeSeconds.value = verifier.activeSeconds.toInt()
            _isActive.value = verifier.isActive
            _preconditionMet.value = verifier.preconditionMet
            _requiredJointsInFrame.value = verifier.requiredJointsInFrame
            if (!completed && verifier.isComplete()) {
                completed = true
                onComplete?.invoke()
            }
        }
    }

    private var boundOwner: LifecycleOwner? = null
    private var boundPreview: PreviewView? = null

    /**
     * Stores the owner and preview so flipCamera can rebind later; a second call replaces the
     * previous completion callback.
     */
    fun bind(lifecycleOwner: LifecycleOwner, previewView: PreviewView, onComplete: () -> Unit) {
        this.onComplete = onComplete
        this.boundOwner = lifecycleOwner
        this.boundPreview = previewView
        bindCamera()
    }

    /**
     * The flag is toggled before rebinding so bindCamera selects the other lens; before bind has
     * been called, bindCamera returns without doing anything.
     */
    fun flipCamera() {
        _isFrontCamera.value = !_isFrontCamera.value
        bindCamera()
    }

    /**
     * Builds fresh Preview and ImageAnalysis use cases on every call. The binding runs on the main
     * executor once the camera provider future resolves.
     */
    private fun bindCamera() {
        val owner = boundOwner ?: return
        val previewView = boundPreview ?: return
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            val cameraProvider = providerFuture.get()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            // Request roughly 640x480 frames for pose analysis.
            val selector = ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(640, 480),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                    ),
                )
                .build()

            // STRATEGY_KEEP_ONLY_LATEST drops stale frames under load rather than queueing them.
            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(selector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .build()
                .also { it.setAnalyzer(analysisExecutor, ::analyze) }

            // Detaches any earlier use cases, such as those from before a flip, so that only this
            // preview and analysis pair stays bound.
            cameraProvider.unbindAll()
            val cameraSelector = if (_isFrontCamera.value) CameraSelector.DEFAULT_FRONT_CAMERA
            else CameraSelector.DEFAULT_BACK_CAMERA
            cameraProvider.bindToLifecycle(owner, cameraSelector, preview, analysis)
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Rotates by the sensor's rotationDegrees so that landmarks are computed on an upright image,
     * then mirrors horizontally for the front camera so the frame matches the mirrored preview.
     */
    private fun analyze(imageProxy: ImageProxy) {
        try {
            val bitmap = imageProxy.toBitmap()
            val matrix = Matrix()
            matrix.postRotate(imageProxy.imageInfo.rotationDegrees.toFloat())
            if (_isFrontCamera.value) {
                matrix.postScale(-1f, 1f)
            }
            val rotatedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true,
            )

            _imageSize.value = Size(rotatedBitmap.width, rotatedBitmap.height)

            // Converts nanoseconds to milliseconds for the detector; for example, 1_500_000_000 ns
            // becomes 1500 ms.
            val timestampMs = imageProxy.imageInfo.timestamp / 1_000_000L
            onFrameCaptured?.invoke(rotatedBitmap, imageProxy.imageInfo.timestamp)
            helper.detect(rotatedBitmap, timestampMs)
        } catch (_: Exception) {
            // Drop the frame.
        } finally {
            // Always release this ImageProxy, even on failure, so CameraX can free the buffer
            // and deliver the next frame.
            imageProxy.close()
        }
    }

    /**
     * Releases analyzer resources.
     */
    fun close() {
        // Closes the detector first, then stops the executor, which accepts no new tasks but lets
        // an already queued analyze call finish.
        helper.close()
        analysisExecutor.shutdown()
    }
}
