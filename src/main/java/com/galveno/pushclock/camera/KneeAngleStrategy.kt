package com.galveno.pushclock.camera

/**
 * Counts knee bends (e.g. simple squats) by measuring the hip-knee-ankle
 * angle. DOWN when the knee bends below `downAngleThreshold`, UP when it
 * straightens past `upAngleThreshold`, with a count committed only by the
 * DOWN->UP transition.
 * Averages both legs when both are visible, otherwise tracks whichever
 * leg is in frame.
 */
class KneeAngleStrategy(
    override val target: Int = 15,
) : RepCountingStrategy {

    override var phase: PushUpPhase = PushUpPhase.IDLE
        private set

    override var count: Int = 0
        private set

    /**
     * Bent angle threshold. A knee angle (average across visible legs)
     * below this value transitions the strategy DOWN.
     */
    private val downAngleThreshold = 130.0

    /**
     * Straightened angle threshold. An angle above this while DOWN
     * transitions UP and commits one rep.
     */
    private val upAngleThreshold = 155.0

    /**
     * Rolling average window for the raw knee angle.
     * Reduces MLKit joint-position jitter that would otherwise cause
     * the angle to flicker across the DOWN/UP thresholds on adjacent
     * frames. Higher value → smoother but adds detection lag.
     */
    private val smoothingWindowSize = 5

    /**
     * Rolling buffer of recent raw angle readings.
     * Averaged each frame to produce a stable signal for threshold comparison.
     */
    private val recentAngles = ArrayDeque<Double>()

    /**
     * Minimum milliseconds between consecutive rep counts.
     */
    private val minimumRepIntervalMs = 400L

    private var lastCountTimeMs: Long? = null

    override fun update(pose: DetectedPose?): Boolean {
        // Only null is rejected here. Each leg is filtered separately below, so one visible leg is
        // enough.
        if (pose == null) return false

        // Collect a valid angle reading from each leg that passes the
        // confidence filter and has all three required landmark points.
        val angles = mutableListOf<Double>()
        if (pose.leftKneeAngle != null &&
            jointsConfidentlyInFrame(pose.leftHip, pose.leftKnee, pose.leftAnkle)
        ) {
            angles.add(pose.leftKneeAngle!!)
        }
        if (pose.rightKneeAngle != null &&
            jointsConfidentlyInFrame(pose.rightHip, pose.rightKnee, pose.rightAnkle)
        ) {
            angles.add(pose.rightKneeAngle!!)
        }
        // With no usable leg the frame is skipped and the buffer is left as it was.
        if (angles.isEmpty()) return false

        // When both legs are visible, average their angles.
        val rawAngle = angles.average()

        // Push the new reading into the rolling buffer and compute the
        // smoothed angle to use for threshold comparisons.
        recentAngles.addLast(rawAngle)
        // The buffer may mix two-leg averages with single-leg readings when a leg drops out of
        // frame.
        if (recentAngles.size > smoothingWindowSize) recentAngles.removeFirst()
        // Example: readings of 120, 125, 130, 135 and 140 average 130, which is not below 130, so
        // there is no DOWN yet.
        val angle = recentAngles.average()

        val lastCount = count

        // Between 130 and 155 degrees nothing changes, so an angle hovering near one threshold
        // cannot toggle the phase.
        when (phase) {
            // Starting position: waiting for the user to bend down.
            PushUpPhase.IDLE -> if (angle < downAngleThreshold) {
                phase = PushUpPhase.DOWN  // knee bend detected
            }
            // Knee straightened again: count the completed bend.
            PushUpPhase.DOWN -> if (angle > upAngleThreshold) {
                val now = System.currentTimeMillis()
                val last = lastCountTimeMs
                if (last == null || now - last >= minimumRepIntervalMs) {
                    count += 1
                    lastCountTimeMs = now
                }
                // Phase moves to UP even when the interval check fails, so a too-fast rep is
                // dropped rather than counted later.
                phase = PushUpPhase.UP
            }
            // Standing — wait for the next bend to start a new rep.
            PushUpPhase.UP -> if (angle < downAngleThreshold) {
                phase = PushUpPhase.DOWN  // next rep started
            }
        }

        // True only on the frame that committed a rep.
        return count != lastCount
    }

    override fun reset() {
        count = 0
        phase = PushUpPhase.IDLE
        recentAngles.clear()
        lastCountTimeMs = null
    }

    /**
     * Knee bends need at least one leg's full hip-knee-ankle chain — there
     * is nothing to measure otherwise.
     */
    override fun requiredJointsInFrame(pose: DetectedPose): Boolean =
        jointsConfidentlyInFrame(pose.leftHip, pose.leftKnee, pose.leftAnkle) ||
            jointsConfidentlyInFrame(pose.rightHip, pose.rightKnee, pose.rightAnkle)
}
