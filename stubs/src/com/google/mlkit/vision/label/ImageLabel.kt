// Stand-in for ML Kit's com.google.mlkit.vision.label.ImageLabel (com.google.mlkit:image-labeling
// is not served by Maven Central). Only the members the app calls.
package com.google.mlkit.vision.label

class ImageLabel(val text: String, val confidence: Float)
