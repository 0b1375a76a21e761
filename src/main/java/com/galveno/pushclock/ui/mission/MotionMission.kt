/*
 * Bundles, for each motion mission, the method id it answers to, its motion peak tuning, its
 * animation resource, its heading and the texts for devices that can't detect the motion;
 * forMethod turns a stored method id back into a mission.
 */
package com.galveno.pushclock.ui.mission

import com.galveno.pushclock.R
import com.galveno.pushclock.motion.MotionPeakTuning

/** Per-mission content for the motion missions (steps vs shake). */
enum class MotionMission(
    val methodId: String,
    val tuning: MotionPeakTuning,
    val lottieRes: Int,
    val heading: String,
    val unavailableTitle: String,
    val unavailableBody: String,
) {
    STEPS("steps", MotionPeakTuning.STEPS, R.raw.walking, "MISSION · WALK IT OFF",
        "Steps unavailable", "This device can't count steps. Pick a different mission for this alarm."),
    SHAKE("shake", MotionPeakTuning.SHAKE, R.raw.shake, "MISSION · SHAKE IT OFF",
        "Shakes unavailable", "This device can't detect shaking. Pick a different mission for this alarm.");

    companion object {
        /**
         * Matches on methodId, so "shake" gives SHAKE, and any id that matches no entry falls back
         * to STEPS instead of failing.
         */
        fun forMethod(methodId: String): MotionMission =
            entries.firstOrNull { it.methodId == methodId } ?: STEPS
    }
}
