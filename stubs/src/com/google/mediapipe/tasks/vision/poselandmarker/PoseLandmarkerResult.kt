// Stand-in for MediaPipe Tasks' PoseLandmarkerResult (tasks-vision is not served by Maven Central).
// Only the members the app calls.
package com.google.mediapipe.tasks.vision.poselandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

class PoseLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
) {
    /** One landmark list per detected pose. */
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks
}
