// Stand-in for ML Kit's com.google.mlkit.vision.label.ImageLabeling (com.google.mlkit:image-labeling
// is not served by Maven Central). Only the members the app calls.
package com.google.mlkit.vision.label

import com.google.mlkit.vision.label.defaults.ImageLabelerOptions

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions): ImageLabeler = ImageLabeler(options)
}
