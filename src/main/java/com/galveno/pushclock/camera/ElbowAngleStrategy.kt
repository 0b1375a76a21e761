/*
 * Counts push-ups from per-frame elbow angles with a three-phase state machine. Each update call
 * drops frames with missing angles, unconfident arm joints, or wrists not below hips. It then
 * smooths both elbow angles over the last five accepted frames and advances IDLE to DOWN to UP,
 * adding a rep on each DOWN to UP transition. Count, phase, smoothing windows and the last count
 * time persist between calls until reset.
 */
package com.galveno.pushclock.camera

class ElbowAngleStrategy(override val target: Int = 10) : RepCountingStrategy {
    override var count: Int = 0
        private set
    override var phase: PushUpPhase = PushUpPhase.IDLE
        private set

    private val downAngleThreshold = 115.0   // elbow flexion to register "down"
    private val upAngleThreshold = 145.0     // elbow nearly straight to register "up"
    private val smoothingWindowSize = 5
    private val recentLeftAngles = ArrayDeque<Double>()
    private val recentRightAngles = ArrayDeque<Double>()

    private val minimumRepIntervalMs = 400L
    /**
     * Null until the first rep, so the first counted rep is never held back by the 400 ms
     * interval.
     */
    private var lastCountTimeMs: Long? = null

    override val repHint: String?
        get() = super.repHint

    override fun isComplete(): Boolean = super.isComplete()

    /**
     * Returns true only when this frame added a rep; skipped frames return false and leave the
     * smoothing windows untouched.
     */
    override fun update(pose: DetectedPose?): Boolean {
        if (pose == null) return false
        val leftElbowAngleValue = pose.leftElbowAngle ?: return false
        val rightElbowAngleValue = pose.rightElbowAngle ?: return false

        // Require core joints visible; otherwise skip this frame to avoid random counts
        val allVisible = jointsConfidentlyInFrame(
            pose.leftShoulder, pose.leftElbow, pose.leftWrist,
            pose.rightShoulder, pose.rightElbow, pose.rightWrist
        )
        if (!allVisible) return false

        // Person must be in horizontal (plank) position — wrists must be below hips
        val leftWristYPosition = pose.leftWrist?.y
        val leftHipYPosition = pose.leftHip?.y
        // A frame is skipped when a wrist's y is less than or equal to the matching hip's y; if
        // either value on a side is null, that side's check is skipped.
        if (leftWristYPosition != null && leftHipYPosition != null && leftWristYPosition <= leftHipYPosition) {
            return false
        }
        val rightWristYPosition = pose.rightWrist?.y
        val rightHipYPosition = pose.rightHip?.y
        if (rightWristYPosition != null && rightHipYPosition != null && rightWristYPosition <= rightHipYPosition) {
            return false
        }

        // Smoothing by simple moving average
        recentLeftAngles.addLast(leftElbowAngleValue)
        if (recentLeftAngles.size > smoothingWindowSize) recentLeftAngles.removeFirst()
        recentRightAngles.addLast(rightElbowAngleValue)
        if (recentRightAngles.size > smoothingWindowSize) recentRightAngles.removeFirst()
        // The averages cover up to five values, or fewer right after reset; for example, 160, 150,
        // 120, 100 and 90 average to 124.
        val leftAverageAngle = recentLeftAngles.average()
        val rightAverageAngle = recentRightAngles.average()

        // Because this is the larger average, the < 115 tests below pass only when both elbows are
        // bent below 115 degrees.
        val bothElbowsExtended = maxOf(leftAverageAngle, rightAverageAngle)
        // Because this is the smaller average, the > 145 test below passes only when both arms are
        // straighter than 145 degrees.
        val bothElbowsFlexed = minOf(leftAverageAngle, rightAverageAngle)

        val previousCount = count

        when (phase) {
            PushUpPhase.IDLE -> {
                // Starting with straight arms keeps the machine in IDLE, and the first descent
                // moves it to DOWN, so the starting position never counts as a rep.
                if (bothElbowsExtended < downAngleThreshold) phase = PushUpPhase.DOWN
            }
            PushUpPhase.DOWN -> {
                if (bothElbowsFlexed > upAngleThreshold) {
                    val currentTimeMs = System.currentTimeMillis()
                    val lastTimeMs = lastCountTimeMs
                    // Reps closer together than 400 ms are not counted; for example, a last count
                    // at 1000 ms and a new one at 1300 ms gives 300, which is below 400.
                    if (lastTimeMs == null || (currentTimeMs - lastTimeMs) >= minimumRepIntervalMs) {
                        count += 1
                        lastCountTimeMs = currentTimeMs
                    }
                    // The phase becomes UP even when the rep was too soon, so a fast bounce needs
                    // another full descent before the next count.
                    phase = PushUpPhase.UP
                }
            }
            PushUpPhase.UP -> {
                if (bothElbowsExtended < downAngleThreshold) phase = PushUpPhase.DOWN
            }
        }

        return count != previousCount
    }

    /**
     * Also clears the smoothing history and last count time, so stale angles and timing do not
     * carry into a new set.
     */
    override fun reset() {
        count = 0
        phase = PushUpPhase.IDLE
        recentLeftAngles.clear()
        recentRightAngles.clear()
        lastCountTimeMs = null
    }

    /**
     * Checks the same six arm joints that update requires, so callers can tell whether counting is
     * possible for a given pose.
     */
    override fun requiredJointsInFrame(pose: DetectedPose): Boolean =
        jointsConfidentlyInFrame(
            pose.leftShoulder, pose.leftElbow, pose.leftWrist,
            pose.rightShoulder, pose.rightElbow, pose.rightWrist
        )
}
