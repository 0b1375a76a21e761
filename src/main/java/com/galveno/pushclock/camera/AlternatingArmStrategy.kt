/*
 * Counts alternating arm raises from pose frames passed to update, one frame at a time. Each frame
 * needs both wrists and both shoulders above the confidence threshold. A rep counts when only the
 * expected wrist is above its shoulder; the expected side then flips and phase toggles between UP
 * and DOWN. Counted reps must be at least 300 ms apart, and reset returns all state to its start.
 */
package com.galveno.pushclock.camera

/**
 * Counts alternating arm lifts by checking whether the expected arm is above shoulder
 * level. Starts expecting LEFT so the first successful LEFT lift counts, then RIGHT, then LEFT.
 */
class AlternatingArmStrategy(override val target: Int = 15) : RepCountingStrategy {
    override var count: Int = 0
        private set

    override var phase: PushUpPhase = PushUpPhase.IDLE
        private set

    override val repHint: String get() = if (expectedSide == Side.LEFT) "R" else "L"

    /** Wall-clock time in milliseconds of the last counted rep. */
    private var lastCountTimeMs: Long? = null

    private enum class Side { LEFT, RIGHT }
    private var expectedSide = Side.LEFT
    private val minimumRepIntervalMs = 300L
    private val minimumVisibility = 0.5f

    override fun update(pose: DetectedPose?): Boolean {
        pose ?: return false

        // If any of the four joints is missing or has confidence of 0.5 or less, the whole frame
        // is dropped without touching any state.
        val leftWrist = pose.leftWrist?.takeIf { it.confidence > minimumVisibility } ?: return false
        val rightWrist = pose.rightWrist?.takeIf { it.confidence > minimumVisibility } ?: return false
        val leftShoulder = pose.leftShoulder?.takeIf { it.confidence > minimumVisibility } ?: return false
        val rightShoulder = pose.rightShoulder?.takeIf { it.confidence > minimumVisibility } ?: return false

        // A raised wrist has a smaller y than its shoulder.
        val leftRaised = leftWrist.y < leftShoulder.y
        val rightRaised = rightWrist.y < rightShoulder.y

        val countBefore = count
        when (expectedSide) {
            // If both wrists are raised, nothing is counted, so the other arm must be at or below
            // its shoulder.
            Side.LEFT -> if (leftRaised && !rightRaised) registerLift(Side.RIGHT)
            Side.RIGHT -> if (rightRaised && !leftRaised) registerLift(Side.LEFT)
        }
        // Returns true only when this frame added a rep; a lift rejected by the interval check
        // leaves count unchanged.
        return count != countBefore
    }

    private fun registerLift(next: Side) {
        val now = System.currentTimeMillis()
        // A lift closer than 300 ms to the last counted rep is ignored and the expected side does
        // not flip. For example, after a rep counted at 1000 ms, a lift seen at 1200 ms is dropped
        // and one at 1350 ms counts.
        if (lastCountTimeMs != null && now - lastCountTimeMs!! < minimumRepIntervalMs) return

        count += 1
        lastCountTimeMs = now
        expectedSide = next
        phase = if (next == Side.LEFT) PushUpPhase.DOWN else PushUpPhase.UP
    }

    override fun reset() {
        count = 0
        phase = PushUpPhase.IDLE
        expectedSide = Side.LEFT
        // Clearing the timestamp lets the first rep after a reset count at once.
        lastCountTimeMs = null
    }

    override fun requiredJointsInFrame(pose: DetectedPose): Boolean {
        val leftWrist = pose.leftWrist ?: return false
        val rightWrist = pose.rightWrist ?: return false
        val leftShoulder = pose.leftShoulder ?: return false
        val rightShoulder = pose.rightShoulder ?: return false
        return leftWrist.confidence > minimumVisibility &&
            rightWrist.confidence > minimumVisibility &&
            leftShoulder.confidence > minimumVisibility &&
            rightShoulder.confidence > minimumVisibility
    }
}
