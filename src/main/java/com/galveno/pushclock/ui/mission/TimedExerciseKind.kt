/*
 * Holds the on-screen text for each timed exercise and builds the matching verifier, passing the
 * target duration in seconds as a Double. The prompt method picks the live instruction from an
 * active flag supplied by the caller and, for SQUAT_HOLD only, from whether a precondition is met.
 * Adding an entry requires new branches in both makeVerifier and prompt, because each when is
 * exhaustive over the entries.
 */
package com.galveno.pushclock.ui.mission

import com.galveno.pushclock.camera.DanceVerifier
import com.galveno.pushclock.camera.PlankVerifier
import com.galveno.pushclock.camera.SquatHoldVerifier
import com.galveno.pushclock.camera.TimedPoseVerifier

/**
 * The per-mission copy and [TimedPoseVerifier] choice for each timed
 * exercise.
 */
enum class TimedExerciseKind(
    val label: String,
    val methodId: String,
    val inFrameCaption: String,
    val guidanceTitle: String,
    val guidanceSubtitle: String,
    val successMetricLabel: String,
    val successEmoji: String,
) {
    DANCE(
        label = "DANCE",
        methodId = "dance",
        inFrameCaption = "Get your whole body in frame",
        guidanceTitle = "Stand back so your\nwhole body is in frame",
        guidanceSubtitle = "Then dance, any moves count!",
        successMetricLabel = "DANCE",
        successEmoji = "\uD83D\uDD7A", // 🕺
    ),
    /**
     * SQUAT_HOLD shares DANCE's guidance title; PLANK alone asks for a sideways, side-on setup.
     */
    SQUAT_HOLD(
        label = "SQUAT HOLD",
        methodId = "squathold",
        inFrameCaption = "Get your legs in frame",
        guidanceTitle = "Stand back so your\nwhole body is in frame",
        guidanceSubtitle = "Make sure your knees and ankles are visible",
        successMetricLabel = "SQUAT HOLD",
        successEmoji = "\uD83E\uDDD8", // 🧘
    ),
    /**
     * PLANK's success screen uses the same emoji as SQUAT_HOLD.
     */
    PLANK(
        label = "PLANK",
        methodId = "plank",
        inFrameCaption = "Get your whole body in frame",
        guidanceTitle = "Turn your phone sideways and get\ninto a plank side-on to the camera",
        guidanceSubtitle = "Make sure your shoulders, hips, and ankles are visible",
        successMetricLabel = "PLANK",
        successEmoji = "\uD83E\uDDD8", // 🧘
    );

    fun makeVerifier(targetSeconds: Int): TimedPoseVerifier = when (this) {
        DANCE -> DanceVerifier(targetSeconds.toDouble())
        SQUAT_HOLD -> SquatHoldVerifier(targetSeconds.toDouble())
        PLANK -> PlankVerifier(targetSeconds.toDouble())
    }

    /** [preconditionMet] is only checked for [SQUAT_HOLD]. */
    fun prompt(isActive: Boolean, preconditionMet: Boolean): String =
        when (this) {
            DANCE -> if (isActive) "Keep dancing! \uD83D\uDD7A" else "Move more to fill the ring!"
            // The precondition is checked first, so a squat hold shows the stand-up prompt even
            // when isActive is true.
            SQUAT_HOLD -> when {
                !preconditionMet -> "Stand up straight to start"
                isActive -> "Hold it! \uD83E\uDDB5"
                else -> "Squat down and hold"
            }
            PLANK -> if (isActive) "Hold it! \uD83E\uDDD8" else "Get into a plank position"
        }
}
