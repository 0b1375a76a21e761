package com.galveno.pushclock.camera

import kotlin.math.abs

/**
 * Counts high-knees reps by detecting alternating knee lifts: when one
 * knee comes up, the opposite leg should be planted.
 *
 * The hip-knee Y gap is divided by the hip-to-hip x-distance so it is
 * roughly camera-distance-invariant. A rep is counted only when the
 * expected leg is raised *and* the opposite leg is down at the same time,
 * after which the expected side alternates.
 */
class HighKneesStrategy(
    override val target: Int = 20,
) : RepCountingStrategy {

    override var phase: PushUpPhase = PushUpPhase.IDLE
        private set

    override var count: Int = 0
        private set

    private enum class Side { LEFT, RIGHT }

    /**
     * Which leg is expected to be raised next. Starts LEFT;
     * alternates on every counted rep.
     */
    private var expectedSide: Side = Side.LEFT

    // Normalized lift a leg has to exceed to count as raised.
    private val upThreshold = -0.35

    /**
     * Down gate — when NOT raised. Well below `upThreshold` so there is a
     * dead zone between the two states.
     */
    private val downThreshold = -1.0

    /**
     * Rolling average window for the raw per-leg knee lift value.
     * Keeps landmark jitter from causing the margin to flicker across
     * `upThreshold` on adjacent frames. Higher = smoother but more lag.
     */
    private val smoothingWindowSize = 5

    /**
     * Rolling buffer of recent raw per-leg knee lift values.
     * Averaged each frame to produce a stable signal for threshold comparison.
     */
    private val recentLeftLift = ArrayDeque<Double>()
    private val recentRightLift = ArrayDeque<Double>()

    /**
     * Minimum milliseconds between consecutive rep counts.
     */
    private val minimumRepIntervalMs = 300L

    /**
     * Minimum per-joint confidence.
     */
    private val minimumVisibility = 0.5f

    private var lastCountTimeMs: Long? = null

    override fun update(pose: DetectedPose?): Boolean {
        // Rejected frames return before the smoothing buffers are touched, so the averages only
        // hold frames with all four joints confident.
        if (pose == null || !requiredJointsInFrame(pose)) return false

        val leftHip = pose.leftHip ?: return false
        val rightHip = pose.rightHip ?: return false
        val leftKnee = pose.leftKnee ?: return false
        val rightKnee = pose.rightKnee ?: return false

        // Hip-to-hip x-distance approximates distance from camera; dividing
        // by it makes the raw leg-lift value comparable across different
        // camera distances.
        val torsoLength = abs(leftHip.x - rightHip.x)
        // Hips nearly stacked in x, as when the user turns side-on, would blow up the lift ratio,
        // so such frames are skipped.
        if (torsoLength <= 0.01f) return false

        // Screen-y grows downward, so hip.y - knee.y being positive (knee
        // above hip) means the leg is raised above the horizontal line
        // through the hips; larger is higher. Rolling-averaged per leg.
        val smoothedLeftLift = smoothed(((leftHip.y - leftKnee.y) / torsoLength).toDouble(), recentLeftLift)
        val smoothedRightLift = smoothed(((rightHip.y - rightKnee.y) / torsoLength).toDouble(), recentRightLift)

        val leftUp = smoothedLeftLift > upThreshold
        val rightUp = smoothedRightLift > upThreshold
        val leftDown = smoothedLeftLift < downThreshold
        val rightDown = smoothedRightLift < downThreshold

        val lastCount = count

        when (expectedSide) {
            // Expecting LEFT to come up next: require the left leg raised
            // AND the right leg planted-down simultaneously.
            Side.LEFT -> if (leftUp && rightDown) {
                val now = System.currentTimeMillis()
                val last = lastCountTimeMs
                // A rep rejected by the interval leaves expectedSide unchanged, so the same leg
                // can still count on a later frame while it stays up.
                if (last == null || now - last >= minimumRepIntervalMs) {
                    count += 1
                    lastCountTimeMs = now
                    expectedSide = Side.RIGHT
                    // Here phase only marks which leg counted last: UP after left, DOWN after
                    // right.
                    phase = PushUpPhase.UP
                }
            }
            // Expecting RIGHT to come up next — mirror of the LEFT case.
            Side.RIGHT -> if (rightUp && leftDown) {
                val now = System.currentTimeMillis()
                val last = lastCountTimeMs
                if (last == null || now - last >= minimumRepIntervalMs) {
                    count += 1
                    lastCountTimeMs = now
                    expectedSide = Side.LEFT
                    phase = PushUpPhase.DOWN
                }
            }
        }

        return count != lastCount
    }

    /**
     * The new value is added before averaging, so the buffer is never empty. The first few frames
     * average fewer than five values.
     */
    private fun smoothed(value: Double, buffer: ArrayDeque<Double>): Double {
        buffer.addLast(value)
        if (buffer.size > smoothingWindowSize) buffer.removeFirst()
        return buffer.average()
    }

    override fun reset() {
        count = 0
        phase = PushUpPhase.IDLE
        expectedSide = Side.LEFT
        recentLeftLift.clear()
        recentRightLift.clear()
        lastCountTimeMs = null
    }

    /**
     * Both hips and both knees must be present and above the confidence floor.
     */
    override fun requiredJointsInFrame(pose: DetectedPose): Boolean {
        // listOfNotNull drops missing joints, so a size of 4 means all are present. Confidence
        // must be strictly above 0.5.
        val joints = listOfNotNull(pose.leftHip, pose.rightHip, pose.leftKnee, pose.rightKnee)
        return joints.size == 4 && joints.all { it.confidence > minimumVisibility }
    }

    /**
     * The letter returned is the opposite of the side expected next.
     */
    override val repHint: String get() = when (expectedSide) {
        Side.LEFT -> "R"
        Side.RIGHT -> "L"
    }
}
