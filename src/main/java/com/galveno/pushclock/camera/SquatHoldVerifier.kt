package com.galveno.pushclock.camera

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min

// SquatHoldVerifier — accumulates time while the body is held in a squat.
//
//   • Arms only after the user has stood upright (knee ≥ standingAngleMin) with an upright torso.
//   • Time counts while armed, knee ≤ holdAngleMax and torso lean ≤ maxTorsoLeanDegrees.
//   • Stops on missing keypoints.
//   • Frame gaps longer than maxFrameGapMs are not counted as active time.
class SquatHoldVerifier(
    override val target: Double = 30.0
) : TimedPoseVerifier {

    override var activeSeconds: Double = 0.0
        private set
    override var isActive: Boolean = false
        private set
    /** True once user has stood upright (knee ≥ standingAngleMin, torso upright) — required to start. */
    var isArmed: Boolean = false
        private set
    override var requiredJointsInFrame: Boolean = false
        private set

    override val preconditionMet: Boolean
        get() = isArmed

    private val holdAngleMax         = 125.0   // knee angle ≤ this → "in squat"
    private val standingAngleMin     = 155.0   // knee angle ≥ this → "standing upright"
    private val maxTorsoLeanDegrees  = 50.0
    private val minVisibility        = 0.5f
    private val maxFrameGapMs        = 500L    // tolerated detection gap between frames
    private val smoothingWindowSize  = 5
    private val recentAngles         = ArrayDeque<Double>()
    private var lastTimestampMs: Long? = null

    override fun update(pose: DetectedPose?, nowMs: Long) {
        // The finally block records the timestamp on every path, including a null pose and missing
        // angles. The next gap is then measured from the latest frame, not the last active one.
        try {
        // Only the window and flags reset. isArmed and activeSeconds survive a lost pose.
        if (pose == null) {
            requiredJointsInFrame = false
            isActive = false
            recentAngles.clear()
            return
        }
        requiredJointsInFrame = legInFrame(pose)

        // No confident leg pauses the timer. smoothedKneeAngle has already cleared the window.
        val rawKnee = smoothedKneeAngle(pose) ?: run {
            isActive = false
            return
        }

        // rawKnee is the 5-frame average from smoothedKneeAngle.
        val upright = rawKnee >= standingAngleMin
        // Arming latches until reset(), so later squats count without standing again.
        if (upright && isTorsoUpright(pose)) isArmed = true
        // Timer runs only while squatting with an upright torso.
        isActive = isArmed && rawKnee <= holdAngleMax && isTorsoUpright(pose)

        if (isActive) {
            val last = lastTimestampMs
            if (last != null) {
                val gapMs = nowMs - last
                val deltaSeconds = gapMs / 1000.0
                // Frames at 1000 and 1300 ms add 0.3 s. A 600 ms gap adds nothing, yet the
                // timestamp still advances. Repeated or backward timestamps are ignored.
                if (deltaSeconds > 0 && gapMs <= maxFrameGapMs) {
                    // Capped at target.
                    activeSeconds = min(target, activeSeconds + deltaSeconds)
                }
            }
        }
        } finally {
            lastTimestampMs = nowMs
        }
    }

    override fun reset() {
        activeSeconds    = 0.0
        isActive         = false
        isArmed          = false
        requiredJointsInFrame = false
        lastTimestampMs  = null
        recentAngles.clear()
    }

    private fun smoothedKneeAngle(pose: DetectedPose): Double? {
        val rawAngles = buildList {
            pose.leftKneeAngle
                ?.takeIf { jointsConfidentlyInFrame(pose.leftHip, pose.leftKnee, pose.leftAnkle) }
                ?.let { add(it) }
            pose.rightKneeAngle
                ?.takeIf { jointsConfidentlyInFrame(pose.rightHip, pose.rightKnee, pose.rightAnkle) }
                ?.let { add(it) }
        }
        if (rawAngles.isEmpty()) {
            recentAngles.clear()
            return null
        }
        recentAngles.addLast(rawAngles.average())
        if (recentAngles.size > smoothingWindowSize) recentAngles.removeFirst()
        return recentAngles.average()
    }

    private fun legInFrame(pose: DetectedPose): Boolean {
        val leftLegIn = jointsConfidentlyInFrame(pose.leftHip, pose.leftKnee, pose.leftAnkle)
        val rightLegIn = jointsConfidentlyInFrame(pose.rightHip, pose.rightKnee, pose.rightAnkle)
        return leftLegIn || rightLegIn
    }

    private fun isTorsoUpright(pose: DetectedPose): Boolean {
        val torsoPairs = listOf(
            pose.leftShoulder to pose.leftHip,
            pose.rightShoulder to pose.rightHip
        )
        if (torsoPairs.isEmpty()) return false
        torsoPairs.forEach { (shoulder, hip) ->
            val shoulderPoint = visiblePoint(shoulder) ?: return@forEach
            val hipPoint = visiblePoint(hip) ?: return@forEach
            val dx = abs((hipPoint.first - shoulderPoint.first).toDouble())
            val dy = abs((hipPoint.second - shoulderPoint.second).toDouble())
            // Coincident points give no direction, so that side is skipped.
            if (dx == 0.0 && dy == 0.0) return@forEach
            // Lean from vertical in degrees
            val angle = atan2(dx, dy) * 180.0 / PI
            // One upright side is enough.
            if (angle <= maxTorsoLeanDegrees) return true
        }
        return false
    }

    private fun visiblePoint(joint: DetectedJoint?): Pair<Float, Float>? {
        if (joint == null || joint.confidence < minVisibility) return null
        return joint.x to joint.y
    }

    /**
     * Same check as the shared helper, but uses this class's own minVisibility.
     */
    private fun jointsConfidentlyInFrame(vararg joints: DetectedJoint?): Boolean =
        joints.all { j -> j != null && j.confidence >= minVisibility }
}
