/*
 * Times how long a detected pose holds a plank, up to target seconds. Each update call feeds one
 * pose and its timestamp. The verifier keeps the previous timestamp and a grace timer between
 * calls, and adds the elapsed gap to activeSeconds only while the pose is valid. A side is valid
 * when its shoulder, hip and ankle are confidently visible and nearly straight, and either side
 * suffices. Short invalid spells are tolerated before isActive drops, and only reset clears
 * accumulated seconds.
 */
package com.galveno.pushclock.camera

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

internal class PlankVerifier(override val target: Double = 30.0) : TimedPoseVerifier {
    override var activeSeconds: Double = 0.0
        private set
    override var isActive: Boolean = false
        private set
    override var requiredJointsInFrame: Boolean = false
        private set

    private var lastTimestampMs: Long? = null
    private var graceTimerMs = 0.0

    override fun update(pose: DetectedPose?, nowMs: Long) {
        // A missing pose clears the timestamp, so the next pose starts fresh without counting the
        // gap, but activeSeconds is kept.
        pose ?: run {
            requiredJointsInFrame = false
            isActive = false
            graceTimerMs = 0.0
            lastTimestampMs = null
            return
        }
        requiredJointsInFrame = bodyInFrame(pose)
        val valid = isPlankValid(pose)
        val lastTs = lastTimestampMs
        lastTimestampMs = nowMs
        // The first frame after a start or a gap only sets isActive; no time is added because
        // there is no earlier timestamp to measure from.
        if (lastTs == null) {
            isActive = valid
            graceTimerMs = 0.0
            return
        }
        val deltaMs = nowMs - lastTs
        // Non-increasing timestamps or gaps over 500 ms add nothing; lastTimestampMs was already
        // updated, so timing resumes from the next frame.
        if (deltaMs <= 0L || deltaMs > maxFrameGapMs) {
            isActive = false
            graceTimerMs = 0.0
            return
        }
        if (valid) {
            isActive = true
            graceTimerMs = 0.0
            // Capped at target; for example, 29.95 s plus a 100 ms gap gives 30.0, not 30.05.
            activeSeconds = minOf(target, activeSeconds + deltaMs / 1000.0)
        } else if (isActive) {
            // Invalid frames during an active hold add no time; at 100 ms per frame, the sixteenth
            // invalid frame in a row pushes the timer to 1600 ms, past 1500, and ends the hold.
            graceTimerMs += deltaMs
            if (graceTimerMs > graceWindowMs) {
                isActive = false
                graceTimerMs = 0.0
            }
        }
    }

    override fun reset() {
        activeSeconds = 0.0
        isActive = false
        requiredJointsInFrame = false
        lastTimestampMs = null
        graceTimerMs = 0.0
    }

    private fun isPlankValid(pose: DetectedPose): Boolean {
        return sideValid(pose.leftShoulder, pose.leftHip, pose.leftAnkle) ||
            sideValid(pose.rightShoulder, pose.rightHip, pose.rightAnkle)
    }

    private fun sideValid(
        shoulder: DetectedJoint?,
        hip: DetectedJoint?,
        ankle: DetectedJoint?,
    ): Boolean {
        val shoulderJoint = visible(shoulder)
            ?: return false
        val hipJoint = visible(hip)
            ?: return false
        val ankleJoint = visible(ankle)
            ?: return false
        val dx = (ankleJoint.x - shoulderJoint.x).toDouble()
        val dy = (ankleJoint.y - shoulderJoint.y).toDouble()
        val lineLength = sqrt(dx * dx + dy * dy)
        if (lineLength == 0.0) return false
        val hipDx = (hipJoint.x - shoulderJoint.x).toDouble()
        val hipDy = (hipJoint.y - shoulderJoint.y).toDouble()
        // Cross product over squared length gives the hip's perpendicular distance from the
        // shoulder-ankle line as a fraction of that line's length. Example: shoulder (0,0), ankle
        // (0,1) and hip (0.1,0.5) give -0.1, inside the 0.12 limit. The hip angle there is about
        // 157 degrees and the inclination is 0, so that side is valid.
        val lineDeviation = (dx * hipDy - hipDx * dy) / (lineLength * lineLength)
        val bodyLineAngle = angleAt(shoulderJoint, hipJoint, ankleJoint)
        // Angle of the shoulder-ankle line away from the image's y axis; for example, dx 0.2 and
        // dy 0.6 give about 18 degrees.
        val bodyInclinationDegrees = atan2(abs(dx), abs(dy)) * 180.0 / PI
        return abs(lineDeviation) < maxNormalizedDeviation &&
            bodyLineAngle >= minBodyLineAngle &&
            bodyInclinationDegrees <= maxInclinationDegrees
    }

    private fun bodyInFrame(pose: DetectedPose): Boolean {
        return jointsConfidentlyInFrame(pose.leftShoulder, pose.leftHip, pose.leftAnkle) ||
            jointsConfidentlyInFrame(pose.rightShoulder, pose.rightHip, pose.rightAnkle)
    }

    private fun jointsConfidentlyInFrame(vararg joints: DetectedJoint?): Boolean {
        // Uses the same joints and 0.5 threshold as visible(), so this reports framing separately
        // from whether the posture passes.
        return joints.all { joint ->
            joint != null && joint.confidence >= minVisibility
        }
    }

    private fun visible(joint: DetectedJoint?): DetectedJoint? {
        if (joint == null || joint.confidence < minVisibility) return null
        return joint
    }

    private fun angleAt(start: DetectedJoint, vertex: DetectedJoint, end: DetectedJoint): Double {
        val v1x = (start.x - vertex.x).toDouble()
        val v1y = (start.y - vertex.y).toDouble()
        val v2x = (end.x - vertex.x).toDouble()
        val v2y = (end.y - vertex.y).toDouble()
        val length1 = sqrt(v1x * v1x + v1y * v1y)
        val length2 = sqrt(v2x * v2x + v2y * v2y)
        // A zero-length arm returns 0, which always fails the 155-degree minimum.
        if (length1 == 0.0 || length2 == 0.0) return 0.0
        val dot = v1x * v2x + v1y * v2y
        return Math.toDegrees(kotlin.math.acos((dot / (length1 * length2)).coerceIn(-1.0, 1.0)))
    }

    private companion object {
        const val maxNormalizedDeviation = 0.12
        const val minBodyLineAngle = 155.0
        const val maxInclinationDegrees = 35.0
        const val minVisibility = 0.5f
        const val maxFrameGapMs = 500L
        const val graceWindowMs = 1500L
    }
}
