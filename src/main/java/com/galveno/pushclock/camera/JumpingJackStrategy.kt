package com.galveno.pushclock.camera

import kotlin.math.abs

/**
 * Counts classic jumping jacks - feet jump apart while arms go overhead.
 *
 * Each rep is sequenced from two combined signals:
 *
 *   IDLE: hands down and feet together → DOWN.
 *   DOWN: hands overhead and feet apart → UP.
 *   UP:   hands down and feet together again → count++, back to DOWN.
 *
 * A "mid-transition" frame (matching neither combined check) is ignored
 * in every phase.
 */
class JumpingJackStrategy(
    override val target: Int = 20,
) : RepCountingStrategy {

    override var phase: PushUpPhase = PushUpPhase.IDLE
        private set

    override var count: Int = 0
        private set

    /**
     * Hands overhead: wrist screen-y above shoulder line, in shoulder-width
     * units.
     */
    private val upThreshold = 0.4

    /** Hands down: see [upThreshold]. */
    private val downThreshold = -0.4

    /**
     * Ankle x-span vs shoulder x-span above this = feet apart.
     */
    private val openSpreadThreshold = 1.1

    /**
     * Ankle x-span vs hip x-span below this = feet together.
     */
    private val closedSpreadThreshold = 1.0

    /** How many recent frames to average before threshold comparison. */
    private val smoothingWindowSize = 5

    /**
     * All three buffers are fed together on each accepted frame, which keeps their windows
     * aligned.
     */
    private val recentRaise = ArrayDeque<Double>()
    private val recentOpenSpread = ArrayDeque<Double>()
    private val recentClosedSpread = ArrayDeque<Double>()

    /**
     * Minimum milliseconds between consecutive rep counts.
     */
    private val minimumRepIntervalMs = 400L

    /** Required per-joint confidence. */
    private val minimumVisibility = 0.5f

    private var lastCountTimeMs: Long? = null

    override fun update(pose: DetectedPose?): Boolean {
        if (pose == null || !requiredJointsInFrame(pose)) return false

        val leftWrist = pose.leftWrist ?: return false
        val rightWrist = pose.rightWrist ?: return false
        val leftShoulder = pose.leftShoulder ?: return false
        val rightShoulder = pose.rightShoulder ?: return false
        val leftHip = pose.leftHip ?: return false
        val rightHip = pose.rightHip ?: return false
        val leftAnkle = pose.leftAnkle ?: return false
        val rightAnkle = pose.rightAnkle ?: return false

        // Shoulder and hip x-spans approximate distance from camera;
        // dividing by them makes the signals roughly scale-invariant.
        val shoulderWidth = abs(leftShoulder.x - rightShoulder.x)
        val hipWidth = abs(leftHip.x - rightHip.x)
        // Either width near zero would blow up the ratios below, so such frames are skipped.
        if (shoulderWidth <= 0.01f || hipWidth <= 0.01f) return false

        // Example: shoulders 0.2 apart and both wrists 0.1 above this line give 0.5, which is
        // overhead (above 0.4). Wrists 0.1 below give -0.5, which is down (below -0.4).
        val shoulderLineY = (leftShoulder.y + rightShoulder.y) / 2f

        // Take the lower of the two wrists, so both arms must be raised
        // before the signal goes high.
        val handRaise = minOf(
            (shoulderLineY - leftWrist.y) / shoulderWidth,
            (shoulderLineY - rightWrist.y) / shoulderWidth,
        )

        val ankleSpread = abs(leftAnkle.x - rightAnkle.x)
        val raise = smoothed(handRaise.toDouble(), recentRaise)
        // The open spread uses shoulder width and the closed spread uses hip width. Example:
        // shoulders 0.2, hips 0.15 and ankles 0.25 apart give 1.25 (open) but 1.67 (not closed).
        // Ankles 0.12 apart give 0.8 (closed).
        val openSpread = smoothed((ankleSpread / shoulderWidth).toDouble(), recentOpenSpread)
        val closedSpread = smoothed((ankleSpread / hipWidth).toDouble(), recentClosedSpread)

        // The arm and leg signals must agree on the same frame. Anything else is a mid-transition
        // frame and changes nothing.
        val openPosition = raise > upThreshold && openSpread > openSpreadThreshold
        val closedPosition = raise < downThreshold && closedSpread < closedSpreadThreshold

        val lastCount = count
        when (phase) {
            // Starting in the open position never counts, because a closed pose is needed first.
            PushUpPhase.IDLE -> if (closedPosition) phase = PushUpPhase.DOWN
            PushUpPhase.DOWN -> if (openPosition) phase = PushUpPhase.UP
            // Back in the closed position after an open one: one full rep.
            PushUpPhase.UP -> if (closedPosition) {
                val now = System.currentTimeMillis()
                val last = lastCountTimeMs
                val intervalSatisfied = last == null || (now - last) >= minimumRepIntervalMs
                if (intervalSatisfied) {
                    count += 1
                    lastCountTimeMs = now
                }
                // Phase returns to DOWN even when the interval check fails, so a too-fast rep is
                // dropped rather than held for a later frame.
                phase = PushUpPhase.DOWN
            }
        }

        return count != lastCount
    }

    private fun smoothed(value: Double, buffer: ArrayDeque<Double>): Double {
        buffer.addLast(value)
        if (buffer.size > smoothingWindowSize) buffer.removeFirst()
        return buffer.average()
    }

    override fun reset() {
        count = 0
        phase = PushUpPhase.IDLE
        recentRaise.clear()
        recentOpenSpread.clear()
        recentClosedSpread.clear()
        lastCountTimeMs = null
    }

    override fun requiredJointsInFrame(pose: DetectedPose): Boolean {
        val required = listOfNotNull(
            pose.leftWrist, pose.rightWrist,
            pose.leftShoulder, pose.rightShoulder,
            pose.leftHip, pose.rightHip,
            pose.leftAnkle, pose.rightAnkle,
        )
        // All eight joints must be present and strictly above the confidence floor.
        return required.size == 8 && required.all { it.confidence > minimumVisibility }
    }

}
