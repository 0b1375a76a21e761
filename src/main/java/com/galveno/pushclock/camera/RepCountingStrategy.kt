package com.galveno.pushclock.camera

/** Rep-counting phase machine. */
interface RepCountingStrategy {
    val count: Int
    val target: Int
    /**
     * True from the start when target is 0 or negative.
     */
    fun isComplete(): Boolean = count >= target
    val repHint: String? get() = null
    val phase: PushUpPhase

    /** Whether the minimum keypoints for this exercise's angle are present. */
    fun requiredJointsInFrame(pose: DetectedPose): Boolean = true

    /** Returns true when [count] increments. */
    fun update(pose: DetectedPose?): Boolean
    /**
     * Clears the count and phase so the strategy can be reused.
     */
    fun reset()
}
