/*
 * Accumulates seconds of movement, up to target, from successive pose frames and their timestamps.
 * Each update compares the current frame with the stored previous one and turns the mean travel of
 * eight arm and leg joints into a per-second rate. Rates from the last 300 ms are averaged to
 * decide isActive. Frames that are null, out of order, or more than 500 ms after the previous one
 * clear the rate history and add no time.
 */
package com.galveno.pushclock.camera

import kotlin.math.sqrt

/**
 * Counts seconds of active movement, measured from how far the arm and leg joints travel between frames.
 */
class DanceVerifier(override val target: Double = 10.0) : TimedPoseVerifier {
    override var activeSeconds: Double = 0.0
        private set
    override var isActive: Boolean = false
        private set

    private var lastPose: DetectedPose? = null
    private var lastTimestampMs: Long? = null

    private val moveThreshold = 0.12
    private val minJoints = 3
    private val minVisibility = 0.5f
    private val maxFrameGapMs = 500L

    private val smoothingWindowMs = 300L
    /**
     * Holds pairs of movement rate and frame time; only samples from the last 300 ms are kept.
     */
    private val rateSamples = ArrayDeque<Pair<Double, Long>>()

    /**
     * Whether at least [minJoints] arm and leg joints are visible with enough confidence.
     * Updated in [update].
     */
    override var requiredJointsInFrame: Boolean = false
        private set

    override fun update(pose: DetectedPose?, nowMs: Long) {
        val previous = lastPose
        val previousTimestamp = lastTimestampMs
        // These are stored before the checks below, so even a null or late frame becomes the
        // baseline for the next call.
        lastPose = pose
        lastTimestampMs = nowMs

        if (pose == null) {
            requiredJointsInFrame = false
            rateSamples.clear()
            isActive = false
            return
        }

        requiredJointsInFrame = visibleMobileJointCount(pose) >= minJoints

        val current = pose
        if (previousTimestamp == null) return

        val dt = (nowMs - previousTimestamp) / 1000.0
        // For example, frames at 1000 ms and 1600 ms are 600 ms apart, so activity stops and no
        // time accrues.
        if (dt <= 0 || nowMs - previousTimestamp > maxFrameGapMs) {
            rateSamples.clear()
            isActive = false
            return
        }
        previous ?: return

        // Too few shared visible joints gives a rate of 0, which still enters the average and
        // pulls it down.
        val rate = movementRate(previous, current, dt) ?: 0.0
        rateSamples.addLast(rate to nowMs)
        while (rateSamples.isNotEmpty() && nowMs - rateSamples.first().second > smoothingWindowMs) {
            rateSamples.removeFirst()
        }
        isActive = rateSamples.map { it.first }.average() > moveThreshold
        // Each active frame adds its own dt, capped at target.
        if (isActive) activeSeconds = minOf(target, activeSeconds + dt)
    }

    override fun reset() {
        activeSeconds = 0.0
        isActive = false
        lastPose = null
        lastTimestampMs = null
        rateSamples.clear()
        requiredJointsInFrame = false
    }

    private fun mobileJoints(pose: DetectedPose): List<DetectedJoint?> = listOf(
        pose.leftWrist,
        pose.rightWrist,
        pose.leftElbow,
        pose.rightElbow,
        pose.leftKnee,
        pose.rightKnee,
        pose.leftAnkle,
        pose.rightAnkle,
    )

    private fun visibleMobileJointCount(pose: DetectedPose): Int =
        mobileJoints(pose).count { it != null && it.confidence >= minVisibility }

    private fun movementRate(previous: DetectedPose, current: DetectedPose, dt: Double): Double? {
        var totalDistance = 0.0
        var jointCount = 0
        for (index in mobileJoints(previous).indices) {
            val firstJoint = mobileJoints(previous)[index] ?: continue
            val secondJoint = mobileJoints(current)[index] ?: continue
            if (firstJoint.confidence < minVisibility || secondJoint.confidence < minVisibility) continue
            val dx = (secondJoint.x - firstJoint.x).toDouble()
            val dy = (secondJoint.y - firstJoint.y).toDouble()
            totalDistance += sqrt(dx * dx + dy * dy)
            jointCount += 1
        }
        if (jointCount < minJoints) return null
        // Divides the mean per-joint distance by the elapsed seconds. For example, an average
        // shift of 0.006 over 0.04 s gives 0.15, which is above the 0.12 threshold.
        return (totalDistance / jointCount) / dt
    }
}
