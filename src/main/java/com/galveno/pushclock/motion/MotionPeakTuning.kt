package com.galveno.pushclock.motion

/**
 * Detection parameters for [MotionPeakDetector]; the algorithm reads them
 * and hard-codes none.
 */
data class MotionPeakTuning(
    /** Weight of the baseline when updating: 0.9 = slow baseline shift. */
    val baselineSmoothing: Double,
    /** Minimum deviation above the baseline (in g) for a peak/rep. */
    val riseThresholdG: Double,
    /**
     * Minimum after the peak (fall back to this deviation) before the next peak can
     * fire. `null` = rise-only mode: one peak per sufficiently strong motion, no
     * end-of-swing condition.
     */
    val fallThresholdG: Double?,
    /** Cooldown between two peaks in ms (rise-only: sole debounce; swing: minimum half period). */
    val minIntervalMs: Long,
) {
    /**
     * STEPS must rise past 0.12 g, then drop under 0.05 g before the next rep can count. SHAKE
     * fires at 0.4 g × 9.81 ≈ 3.9 m/s². The cooldowns cap counting at 4 reps/s (250 ms) and about
     * 3.6 reps/s (280 ms).
     */
    companion object {
        /** Full swing arc (rise + fall) for exercises with a clear back. */
        val STEPS = MotionPeakTuning(
            baselineSmoothing = 0.92,
            riseThresholdG = 0.12,
            fallThresholdG = 0.05,
            minIntervalMs = 280,
        )

        /** Rise-only for jerks/shaking — no fall condition, only cooldown as debounce. */
        val SHAKE = MotionPeakTuning(
            baselineSmoothing = 0.90,
            riseThresholdG = 0.4,   // ≈4 m/s²
            fallThresholdG = null,
            minIntervalMs = 250,
        )
    }
}
