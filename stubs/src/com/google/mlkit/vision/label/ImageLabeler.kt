// Stand-in for ML Kit's on-device image labeler (com.google.mlkit:image-labeling is not served by
// Maven Central). It has no model: it labels a picture only by its dominant colours, "Sky" for the
// share of blue-dominated pixels and "Plant" for the share of green-dominated ones, each reported
// when its share reaches the options' confidence threshold.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

class ImageLabeler internal constructor(private val options: ImageLabelerOptions) {
    private var closed = false

    fun process(image: InputImage): Task<List<ImageLabel>> {
        if (closed) return Tasks.forException(IllegalStateException("ImageLabeler is closed"))
        val bitmap = image.bitmapInternal ?: return Tasks.forResult(emptyList())
        val w = bitmap.width
        val h = bitmap.height
        if (w == 0 || h == 0) return Tasks.forResult(emptyList())
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        var blue = 0
        var green = 0
        for (c in pixels) {
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            if (b > r + 20 && b > g) blue++
            if (g > r + 20 && g > b + 20) green++
        }
        val labels = listOf(ImageLabel("Sky", blue.toFloat() / pixels.size), ImageLabel("Plant", green.toFloat() / pixels.size))
            .filter { it.confidence >= options.confidenceThreshold }
        return Tasks.forResult(labels)
    }

    fun close() {
        closed = true
    }
}
