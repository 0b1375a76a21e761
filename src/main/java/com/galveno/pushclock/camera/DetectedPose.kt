package com.galveno.pushclock.camera

/**
 * One detected body: the landmarks the missions read, in normalized image coordinates, and the
 * six joint angles in degrees (null when a joint of the angle has confidence 0.1 or less).
 */
data class DetectedPose(
    val leftShoulder: DetectedJoint?,
    val rightShoulder: DetectedJoint?,
    val leftElbow: DetectedJoint?,
    val rightElbow: DetectedJoint?,
    val leftWrist: DetectedJoint?,
    val rightWrist: DetectedJoint?,
    val leftHip: DetectedJoint?,
    val rightHip: DetectedJoint?,
    val leftKnee: DetectedJoint?,
    val rightKnee: DetectedJoint?,
    val leftAnkle: DetectedJoint?,
    val rightAnkle: DetectedJoint?,
    val leftHeel: DetectedJoint?,
    val rightHeel: DetectedJoint?,
    val leftFootIndex: DetectedJoint?,
    val rightFootIndex: DetectedJoint?,
    val leftElbowAngle: Double?,
    val rightElbowAngle: Double?,
    val leftKneeAngle: Double?,
    val rightKneeAngle: Double?,
    val leftHipAngle: Double?,
    val rightHipAngle: Double?,
)
