/*
 * Links each rep-based exercise method to its on-screen text, its help steps and its rep-counting
 * strategy. Each constant holds a label, a method id string, an in-frame caption, a two-line
 * guidance title, a subtitle and an ordered list of HelpStep entries. makeStrategy turns a kind
 * and a rep target into the matching RepCountingStrategy. Because that when is an expression over
 * the enum, it must cover every constant, so a new kind without a branch fails to compile.
 */
package com.galveno.pushclock.ui.mission

import com.galveno.pushclock.R
import com.galveno.pushclock.camera.AlternatingArmStrategy
import com.galveno.pushclock.camera.ElbowAngleStrategy
import com.galveno.pushclock.camera.HighKneesStrategy
import com.galveno.pushclock.camera.JumpingJackStrategy
import com.galveno.pushclock.camera.KneeAngleStrategy
import com.galveno.pushclock.camera.RepCountingStrategy
import com.galveno.pushclock.camera.SitUpAngleStrategy

/**
 * Rep-based exercise methods, each with its own captions, help content and rep-counting
 * strategy.
 */
enum class ExerciseKind(
    val label: String,
    val methodId: String,
    val inFrameCaption: String,
    val guidanceTitle: String,
    val guidanceSubtitle: String,
    val helpSteps: List<HelpStep>,
) {
    /**
     * Push-ups, squats and the 67 each have three help steps: the shared setup video, an exercise
     * demo video, then a Tips step.
     */
    PUSHUPS(
        label = "PUSH-UPS",
        methodId = "pushups",
        inFrameCaption = "Get your elbows in frame",
        guidanceTitle = "Position yourself in push-up form\nfacing the camera",
        guidanceSubtitle = "Make sure your elbows are visible",
        helpSteps = listOf(
            HelpStep.Video(R.raw.setup, "Set up your phone", "Prop your phone so your whole body is visible."),
            HelpStep.Video(R.raw.pushup_demo, "Do push-ups to dismiss the alarm", "PushClock uses your camera to count reps."),
            HelpStep.Tips("Tips for better detection", "A few things to keep in mind."),
        ),
    ),
    /**
     * The captions ask for knees and ankles, the joints that KneeAngleStrategy, built for this
     * kind in makeStrategy, is named after.
     */
    SQUATS(
        label = "SQUATS",
        methodId = "squats",
        inFrameCaption = "Get your knees in frame",
        guidanceTitle = "Stand facing the camera\nwith your full body visible",
        guidanceSubtitle = "Make sure your knees and ankles are visible",
        helpSteps = listOf(
            HelpStep.Video(R.raw.setup, "Set up your phone", "Prop your phone so your full body is visible from head to ankles."),
            HelpStep.Video(R.raw.squat_tutorial, "Do squats to dismiss the alarm", "PushClock counts a rep when you stand back up from a squat."),
            HelpStep.Tips("Tips for better detection", "A few things to keep in mind."),
        ),
    ),
    /**
     * Its method id is the bare digits "67", not a word. It is one of two kinds with showsRepHint
     * set, and the only one that isSixtySeven matches.
     */
    SIXTYSEVEN(
        label = "THE 67",
        methodId = "67",
        inFrameCaption = "Get both hands in frame",
        guidanceTitle = "Sit or stand facing the camera\nwith both arms out in front",
        guidanceSubtitle = "Palms up, alternate raising each arm",
        helpSteps = listOf(
            HelpStep.Video(R.raw.setup, "Set up your phone", "Prop your phone so your head, shoulders, and both hands are in frame."),
            HelpStep.Video(R.raw.the67_tutorial, "Do the 67 to dismiss the alarm", "Alternate raising each arm, palms up. PushClock counts a rep on each lift."),
            HelpStep.Tips("Tips for better detection", "A few things to keep in mind."),
        ),
    ),
    /**
     * Jumping jacks, high knees and sit-ups have only two help steps: the setup video, then a Tips
     * step that carries the exercise instructions in place of a demo video.
     */
    JUMPINGJACKS(
        label = "JUMPING JACKS",
        methodId = "jumpingjacks",
        inFrameCaption = "Get your whole body in frame",
        guidanceTitle = "Stand back so your\nwhole body is in frame",
        guidanceSubtitle = "Arms and feet must be visible",
        helpSteps = listOf(
            HelpStep.Video(R.raw.setup, "Set up your phone", "Prop your phone so your full body is visible from head to toe."),
            HelpStep.Tips(
                "Do jumping jacks to dismiss the alarm",
                "Raise both arms fully overhead and jump your feet out past your shoulders, then back in. PushClock counts each full cycle.",
            ),
        ),
    ),
    /**
     * Like SIXTYSEVEN, this kind counts a rep on each single lift, and showsRepHint is true for
     * it.
     */
    HIGHKNEES(
        label = "HIGH KNEES",
        methodId = "highknees",
        inFrameCaption = "Get your hips and knees in frame",
        guidanceTitle = "Stand back so your\nwhole body is in frame",
        guidanceSubtitle = "Make sure your hips and knees are visible",
        helpSteps = listOf(
            HelpStep.Video(R.raw.setup, "Set up your phone", "Prop your phone so your full body is visible from head to toe."),
            HelpStep.Tips(
                "Do high knees to dismiss the alarm",
                "Drive each knee up toward hip height, alternating legs. PushClock counts a rep on each lift.",
            ),
        ),
    ),
    /**
     * Reuses the shared setup video but gives it a title and text for a sideways phone. The
     * semicolon closes the constant list so that members can follow.
     */
    SITUPS(
        label = "SIT-UPS",
        methodId = "situps",
        inFrameCaption = "Get your torso in frame",
        guidanceTitle = "Lie down side-on to the camera\nwith your whole body in frame",
        guidanceSubtitle = "Turn your phone sideways: shoulders, hips, and knees visible",
        helpSteps = listOf(
            HelpStep.Video(R.raw.setup, "Set up your phone sideways", "Turn your phone sideways and prop it so your whole body is visible from the side."),
            HelpStep.Tips(
                "Do sit-ups to dismiss the alarm",
                "Lie back, then crunch up until your torso meets your thighs. PushClock counts a rep on each crunch.",
            ),
        ),
    );

    /**
     * Recomputed on each read. It is true only for SIXTYSEVEN and HIGHKNEES and false for the
     * other four kinds.
     */
    val showsRepHint: Boolean get() = this == SIXTYSEVEN || this == HIGHKNEES

    /**
     * A plain identity check on the constant, true for SIXTYSEVEN alone.
     */
    fun isSixtySeven(): Boolean = this == SIXTYSEVEN

    /**
     * Builds the rep-counting strategy for this kind with the given rep [target].
     */
    fun makeStrategy(target: Int): RepCountingStrategy = when (this) {
        // Every branch passes target through unchanged; for example, PUSHUPS.makeStrategy(10)
        // returns ElbowAngleStrategy(10).
        PUSHUPS -> ElbowAngleStrategy(target)
        SQUATS -> KneeAngleStrategy(target)
        // The 67 maps to the alternating-arm strategy, matching its help text, which counts a rep
        // on each arm lift.
        SIXTYSEVEN -> AlternatingArmStrategy(target)
        JUMPINGJACKS -> JumpingJackStrategy(target)
        HIGHKNEES -> HighKneesStrategy(target)
        // Sit-ups get the angle-based strategy. The help text for this kind counts a rep on each
        // crunch.
        SITUPS -> SitUpAngleStrategy(target)
    }
}
