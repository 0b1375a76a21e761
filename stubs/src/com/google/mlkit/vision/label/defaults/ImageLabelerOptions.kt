// Stand-in for ML Kit's com.google.mlkit.vision.label.defaults.ImageLabelerOptions
// (com.google.mlkit:image-labeling is not served by Maven Central). Only the members the app calls.
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor(val confidenceThreshold: Float) {
    companion object {
        @JvmField val DEFAULT_OPTIONS = ImageLabelerOptions(0.5f)
    }
}
