/*
 * Holds one joint's x and y position and its detection confidence.
 */
package com.galveno.pushclock.camera

data class DetectedJoint(
    val x: Float,
    val y: Float,
    val confidence: Float,
)
