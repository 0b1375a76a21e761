package com.galveno.pushclock.verification

import android.graphics.Bitmap
import android.util.Base64
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json

/** JSON for the verify functions' bodies and replies. */
internal val json = Json { ignoreUnknownKeys = true }

/** Longest side of the uploaded JPEG, in pixels. */
private const val MAX_UPLOAD_SIDE = 1024

/** JPEG of [bitmap], scaled down to at most [MAX_UPLOAD_SIDE] on its longest side, as unwrapped Base64. */
internal fun encodeJpegBase64(bitmap: Bitmap): String {
    val longest = maxOf(bitmap.width, bitmap.height)
    val scaled = if (longest > MAX_UPLOAD_SIDE) {
        val f = MAX_UPLOAD_SIDE.toFloat() / longest
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt().coerceAtLeast(1), (bitmap.height * f).toInt().coerceAtLeast(1), true)
    } else bitmap
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** On-device image labels of [bitmap] as (text, confidence); empty when labelling fails. */
internal suspend fun imageLabels(bitmap: Bitmap): List<Pair<String, Float>> {
    val labeler = ImageLabeling.getClient(ImageLabelerOptions.DEFAULT_OPTIONS)
    return try {
        suspendCancellableCoroutine { cont ->
            labeler.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { labels -> cont.resume(labels.map { it.text to it.confidence }) }
                .addOnFailureListener { cont.resume(emptyList()) }
        }
    } finally {
        labeler.close()
    }
}
