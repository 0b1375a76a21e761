/*
 * Runs a camera-based photo check. It binds a CameraX preview and a still-capture use case to a
 * lifecycle, then takes single pictures on demand. One shared ImageCapture serves both capture
 * paths, so bind must have completed before a capture can produce a picture. captureBitmap returns
 * an upright bitmap, while capture sends the frame and its rotation to an ML Kit labeler and
 * returns only the label texts. Callbacks run on the main executor, and close releases only the
 * labeler.
 */
package com.galveno.pushclock.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

internal class PhotoMissionController(
    private val context: Context,
) {
    /**
     * Built once and reused on every rebind, so each capture goes to whichever camera was bound
     * last.
     */
    private val imageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .build()
    private val labeler = ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS)

    fun bind(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        front: Boolean = false,
    ) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            val provider = providerFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            // Clears any earlier binding first, so calling bind again with the other camera
            // replaces the old use cases instead of conflicting with them.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture)
        }, ContextCompat.getMainExecutor(context))
    }

    fun captureBitmap(onResult: (Bitmap?) -> Unit) {
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    // Rotation and pixels are both read before close, since the proxy's buffer
                    // must not be used after it is closed.
                    val rotation = image.imageInfo.rotationDegrees
                    val bitmap = image.toBitmap()
                    image.close()
                    val rotated = if (rotation != 0) {
                        // Rotates the pixels themselves; for example, a 640x480 frame reported at
                        // 90 degrees comes out 480x640.
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
                    } else bitmap
                    onResult(rotated)
                }

                override fun onError(exception: ImageCaptureException) {
                    onResult(null)
                }
            },
        )
    }

    fun capture(onLabels: (List<String>) -> Unit) {
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val bitmap = image.toBitmap()
                    val rotation = image.imageInfo.rotationDegrees
                    image.close()
                    // Rotation goes to the labeler as metadata rather than being applied to the
                    // bitmap. A labeling failure yields an empty list, the same result as a
                    // capture error, and label confidences are dropped.
                    labeler.process(InputImage.fromBitmap(bitmap, rotation))
                        .addOnSuccessListener { labels -> onLabels(labels.map { it.text }) }
                        .addOnFailureListener { onLabels(emptyList()) }
                }

                override fun onError(exception: ImageCaptureException) {
                    onLabels(emptyList())
                }
            },
        )
    }

    fun close() {
        labeler.close()
    }
}
