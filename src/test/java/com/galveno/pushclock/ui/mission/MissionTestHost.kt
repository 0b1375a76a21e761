package com.galveno.pushclock.ui.mission

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.galveno.pushclock.ui.theme.PushClockTheme

typealias MissionRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/** Hosts one mission as the editor's try-it and the onboarding demo do: the single-mission MissionFlow. */
fun MissionRule.hostMission(
    methodId: String,
    repGoal: Int? = null,
    mathDifficulty: String? = null,
    quizLanguage: String? = null,
    randomPoolIds: List<String>? = null,
) = setContent {
    PushClockTheme {
        MissionFlow(
            methodId = methodId, streak = 1, weekStatuses = emptyMap(), consumePendingAchievement = { null },
            onFinished = {}, repGoal = repGoal, mathDifficulty = mathDifficulty, quizLanguage = quizLanguage,
            randomPoolIds = randomPoolIds,
        )
    }
}

fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 8_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/**
 * Runs the clock by hand until [text] shows. Used for the ceremony screens, whose looping
 * animations (confetti, Lottie) never let Compose go idle; the clock stays manual afterwards.
 */
fun ComposeTestRule.advanceUntil(text: String, timeoutMs: Long = 10_000) {
    mainClock.autoAdvance = false
    val deadline = System.currentTimeMillis() + timeoutMs
    while (onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
        check(System.currentTimeMillis() < deadline) { "\"$text\" not shown" }
        mainClock.advanceTimeBy(100)
        Thread.sleep(10)
    }
}

fun textMatching(regex: Regex) = SemanticsMatcher("text ~ $regex") { node ->
    node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { regex.matches(it.text) }
}

/** The first shown text that [regex] matches in full. */
fun ComposeTestRule.shownText(regex: Regex): String {
    waitUntil(8_000) { onAllNodes(textMatching(regex)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(textMatching(regex)).fetchSemanticsNodes().first()
        .config[SemanticsProperties.Text].first { regex.matches(it.text) }.text
}

/** Clicks with the clock held, so feedback that fades after a moment can be checked. */
fun ComposeTestRule.clickAndCheck(node: SemanticsNodeInteraction, check: () -> Unit) {
    mainClock.autoAdvance = false
    node.performClick()
    mainClock.advanceTimeBy(100)
    check()
    mainClock.autoAdvance = true
}
