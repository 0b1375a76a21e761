/*
 * Keeps one filtered joint per key across calls and moves each new frame's position and confidence
 * part of the way toward the raw value. The public smooth builds a new pose from the per-joint
 * helper. A null pose clears every stored joint, so the next pose starts fresh.
 */
package com.galveno.pushclock.camera

// PoseSmoother — exponential moving average filter for DetectedPose, applied per joint.
class PoseSmoother(private val smoothingFactor: Float = 0.4f) {
    /**
     * Keyed by the short joint codes; each entry is the last smoothed output and becomes the base
     * for the next frame.
     */
    private val state = HashMap<String, DetectedJoint>()

    fun smooth(pose: DetectedPose?): DetectedPose? {
        if (pose == null) { state.clear(); return null }
        // Angle fields are copied from the raw pose, not recomputed from the smoothed joints.
        return DetectedPose(
            leftShoulder    = smooth(pose.leftShoulder, "ls"),
            rightShoulder   = smooth(pose.rightShoulder, "rs"),
            leftElbow       = smooth(pose.leftElbow, "le"),
            rightElbow      = smooth(pose.rightElbow, "re"),
            leftWrist       = smooth(pose.leftWrist, "lw"),
            rightWrist      = smooth(pose.rightWrist, "rw"),
            leftHip         = smooth(pose.leftHip, "lh"),
            rightHip        = smooth(pose.rightHip, "rh"),
            leftKnee        = smooth(pose.leftKnee, "lk"),
            rightKnee       = smooth(pose.rightKnee, "rk"),
            leftAnkle       = smooth(pose.leftAnkle, "la"),
            rightAnkle      = smooth(pose.rightAnkle, "ra"),
            leftHeel        = smooth(pose.leftHeel, "lhe"),
            rightHeel       = smooth(pose.rightHeel, "rhe"),
            leftFootIndex   = smooth(pose.leftFootIndex, "lf"),
            rightFootIndex  = smooth(pose.rightFootIndex, "rf"),
            leftElbowAngle  = pose.leftElbowAngle,
            rightElbowAngle = pose.rightElbowAngle,
            leftKneeAngle   = pose.leftKneeAngle,
            rightKneeAngle  = pose.rightKneeAngle,
            leftHipAngle    = pose.leftHipAngle,
            rightHipAngle   = pose.rightHipAngle
        )
    }

    private fun smooth(raw: DetectedJoint?, key: String): DetectedJoint? {
        // Dropping the history means a joint that reappears starts at its raw value instead of
        // blending with a stale one.
        if (raw == null) { state.remove(key); return null }
        // On first sighting the raw joint is stored and returned unchanged.
        val prev = state[key] ?: run { state[key] = raw; return raw }
        val a = smoothingFactor
        // With a = 0.4, prev x 0.50 and raw x 0.60, x = 0.50 + 0.4 × 0.10 = 0.54, and that result
        // is stored for the next frame.
        return DetectedJoint(
            x          = prev.x + a * (raw.x - prev.x),
            y          = prev.y + a * (raw.y - prev.y),
            confidence = prev.confidence + a * (raw.confidence - prev.confidence)
        ).also { state[key] = it }
    }
}
