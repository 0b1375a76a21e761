/*
 * Models each screen of an onboarding flow as one variant of a sealed interface, each carrying an
 * id, a headline text and an optional subtitle, with a few variants adding their own fields. The
 * stepType property maps any variant to a type string. Because its when covers the sealed
 * hierarchy with no else branch, a new variant fails to compile until it gets a mapping. Several
 * distinct variants share the "info" string, so code that needs the exact screen should match on
 * the class, not on stepType.
 */
package com.galveno.pushclock.onboarding

sealed interface OnboardingStep {
    /**
     * Nothing here checks that id values are unique across the steps of a flow.
     */
    val id: String
    val text: String
    /**
     * Null by default in every variant. stepType returns "info" for Info and also for Referral,
     * OneAlarm, MissionRationale, MorningPlan, SmartAlarm, TimeLosing, BarComparison, Rating and
     * Quote, so a renderer switching on that string alone treats them alike.
     */
    val subtitle: String?

    val stepType: String
        get() = when (this) {
            is Question -> "question"
            is Info -> "info"
            is Graph -> "graph"
            is Setup -> "setup"
            is Referral -> "info"
            is Commitment -> "commitment"
            is OneAlarm, is MissionRationale -> "info"
            is MissionDemo -> "missionDemo"
            is TimePicker -> "timePicker"
            is SoundPicker -> "soundPicker"
            is Notification -> "notification"
            is MorningPlan -> "info"
            is ScreenTime -> "screenTime"
            is SmartAlarm -> "info"
            is TimeLosing -> "info"
            is BarComparison -> "info"
            is Rating -> "info"
            is DayPicker -> "dayPicker"
            is MethodsShowcase -> "methodsShowcase"
            is Quote -> "info"
        }

    /**
     * The only variant with lottieRes; both extra fields default to null, leaving a step with just
     * text and subtitle.
     */
    data class Info(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null,
        val lottieRes: Int? = null,
        val buttonText: String? = null
    ) : OnboardingStep

    /**
     * As data classes, two steps with equal fields compare equal and share a hash code, whatever
     * screen instance created them.
     */
    data class Commitment(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class TimePicker(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class SoundPicker(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class Notification(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    /**
     * options has no default and follows the defaulted subtitle, so a caller omitting subtitle
     * must pass options by name; an empty list is accepted.
     */
    data class Question(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null,
        val options: List<String>
    ) : OnboardingStep

    data class Graph(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class Setup(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class Referral(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class ScreenTime(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class OneAlarm(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    /**
     * The only variant whose text may be omitted, since it defaults to an empty string.
     */
    data class MissionRationale(
        override val id: String,
        override val text: String = "",
        override val subtitle: String? = null
    ) : OnboardingStep

    data class MissionDemo(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    /**
     * Unlike Info, buttonText here is non-null and falls back to "Begin" when not given.
     */
    data class MorningPlan(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null,
        val buttonText: String = "Begin"
    ) : OnboardingStep

    /**
     * Same pattern as MorningPlan, with "Enable Smart Alarm" as the fallback label.
     */
    data class SmartAlarm(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null,
        val buttonText: String = "Enable Smart Alarm"
    ) : OnboardingStep

    data class TimeLosing(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class BarComparison(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class Rating(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    /**
     * Gets its own "dayPicker" stepType rather than sharing "info".
     */
    data class DayPicker(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    data class MethodsShowcase(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep

    /**
     * Has its own class but reports "info" as its stepType.
     */
    data class Quote(
        override val id: String,
        override val text: String,
        override val subtitle: String? = null
    ) : OnboardingStep
}
