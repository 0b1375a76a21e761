package com.galveno.pushclock.camera

// SitUpAngleStrategy — standard sit-ups: counts on the DOWN→UP transition.
// Phase machine: IDLE → DOWN (flat at start) → UP (count) → DOWN → …
// Hip angle convention: SHOULDER – HIP – KNEE; a high angle means lying flat.
class SitUpAngleStrategy(
    override val target: Int = 15
) : RepCountingStrategy {

    override var count: Int = 0
        private set
    override var phase: PushUpPhase = PushUpPhase.IDLE
        private set

    /**
     * The gap between 75 and 115 is hysteresis: angles inside it change nothing, so jitter near
     * one threshold cannot double-count.
     */
    private val downAngleThreshold  = 115.0  // hip angle meaning body has rolled back to flat
    private val upAngleThreshold    = 75.0   // hip angle meaning fully sat up → count rep
    private val smoothingWindowSize = 5
    private val recentAngles        = ArrayDeque<Double>()
    private var lastCountTimeMs: Long? = null
    private val minimumRepIntervalMs = 400L

    override fun requiredJointsInFrame(pose: DetectedPose): Boolean =
        jointsConfidentlyInFrame(pose.leftShoulder, pose.leftHip, pose.leftKnee) ||
            jointsConfidentlyInFrame(pose.rightShoulder, pose.rightHip, pose.rightKnee)

    override fun update(pose: DetectedPose?): Boolean {
        if (pose == null) return false

        // A side contributes only if its angle exists and shoulder, hip and knee are all
        // confident. Usable sides are averaged.
        val rawAngles = buildList {
            if (pose.leftHipAngle != null &&
                jointsConfidentlyInFrame(pose.leftShoulder, pose.leftHip, pose.leftKnee)
            ) {
                add(pose.leftHipAngle)
            }
            if (pose.rightHipAngle != null &&
                jointsConfidentlyInFrame(pose.rightShoulder, pose.rightHip, pose.rightKnee)
            ) {
                add(pose.rightHipAngle)
            }
        }
        // A frame with no usable side leaves the window and phase untouched.
        if (rawAngles.isEmpty()) return false

        val rawAngle = rawAngles.average()
        recentAngles.addLast(rawAngle)
        if (recentAngles.size > smoothingWindowSize) recentAngles.removeFirst()
        // Average of up to 5 frames. For example, 120, 120, 120, 60, 60 gives 96, so a brief dip
        // does not cross 75.
        val angle    = recentAngles.average()
        val prevCount = count

        when (phase) {
            PushUpPhase.IDLE -> {
                // Start detection from the flat position (hip angle high)
                if (angle > downAngleThreshold) phase = PushUpPhase.DOWN
            }
            PushUpPhase.DOWN -> {
                // Body has sat up → count the rep
                if (angle < upAngleThreshold) {
                    // Wall-clock time, not frame time.
                    val now = System.currentTimeMillis()
                    // Within 400 ms of the last count, the phase still moves to UP but no rep is
                    // added.
                    val tooSoon = lastCountTimeMs != null && now - lastCountTimeMs!! < minimumRepIntervalMs
                    if (!tooSoon) {
                        count++
                        lastCountTimeMs = now
                    }
                    phase = PushUpPhase.UP
                }
            }
            PushUpPhase.UP -> {
                // Body rolling back down → ready for next rep
                if (angle > downAngleThreshold) phase = PushUpPhase.DOWN
            }
        }

        // True only on the frame where the count rose.
        return count != prevCount
    }

    override fun reset() {
        count = 0
        phase = PushUpPhase.IDLE
        recentAngles.clear()
        lastCountTimeMs = null
    }
}
