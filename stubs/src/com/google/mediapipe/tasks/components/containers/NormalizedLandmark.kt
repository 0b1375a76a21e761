// Stand-in for MediaPipe Tasks' com.google.mediapipe.tasks.components.containers.NormalizedLandmark
// (tasks-vision is not served by Maven Central). Only the members the app calls.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark internal constructor(
    private val x: Float,
    private val y: Float,
    private val visibility: Float,
) {
    fun x(): Float = x
    fun y(): Float = y
    fun visibility(): Optional<Float> = Optional.of(visibility)
}
