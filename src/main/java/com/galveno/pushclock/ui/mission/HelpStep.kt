package com.galveno.pushclock.ui.mission

/** One step of a mission's "how it works" walkthrough: a video or tips, with a title and
 *  an optional subtitle. */
sealed interface HelpStep {
    /**
     * Both variants carry a title and subtitle, so a header can be drawn without checking the step
     * type.
     */
    val title: String
    val subtitle: String?

    data class Video(val videoRes: Int, override val title: String, override val subtitle: String?) : HelpStep
    data class Tips(override val title: String, override val subtitle: String?) : HelpStep
}
