/*
 * A contract that the controller drives once per frame through update. progress is derived as
 * activeSeconds divided by target, clamped to the range 0 to 1; for example, 15 of 30 seconds
 * gives 0.5, and a target of zero gives 0.
 */
package com.galveno.pushclock.camera

import kotlin.ranges.coerceIn

/**
 * A mission verifier that accumulates time while the user holds a pose.
 * Implemented by the individual verifier classes so [TimedMissionController] can drive
 * any of them generically.
 */
interface TimedPoseVerifier {
    /**
     * Receives null when no pose was detected; nowMs is wall-clock time in milliseconds.
     */
    fun update(pose: DetectedPose?, nowMs: Long)
    fun reset()
    /** Accumulated holding time in seconds. */
    val activeSeconds: Double
    /** Goal duration in seconds. */
    val target: Double
    val isActive: Boolean

    /** Whether the mission's precondition currently holds. */
    val preconditionMet: Boolean get() = true

    val requiredJointsInFrame: Boolean

    /** Completion ratio in [0, 1]. */
    val progress: Double get() = if (target > 0) (activeSeconds / target).coerceIn(0.0, 1.0) else 0.0

    /** True once the accumulated hold time reaches [target]. */
    fun isComplete(): Boolean = activeSeconds >= target
}
