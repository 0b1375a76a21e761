package com.galveno.pushclock

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsWelcomeThenOnboarding() {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithTextCount("End My Snooze Habit →") > 0
        }
        compose.onNodeWithText("End My Snooze Habit →").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Do you feel like a morning person?") > 0 }
    }
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
