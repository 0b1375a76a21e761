package com.galveno.pushclock.ui.mission

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.alarm.AlarmActivity
import com.galveno.pushclock.alarm.AlarmConstants
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.MissionConfig
import androidx.datastore.preferences.core.booleanPreferencesKey
import com.galveno.pushclock.data.appPrefsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The ceremony as a ringing alarm runs it: gate, missions in order, success, streak, achievement. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MissionFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PushClockApplication>()
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun tearDown() = ShadowMediaPlayer.resetStaticState()

    private fun waitText(text: String) =
        compose.waitUntil(8_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun textMatching(regex: Regex) = SemanticsMatcher("text ~ $regex") { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { regex.matches(it.text) }
    }

    private fun shownText(regex: Regex): String {
        compose.waitUntil(8_000) { compose.onAllNodes(textMatching(regex)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(textMatching(regex)).fetchSemanticsNodes().first()
            .config[SemanticsProperties.Text].first { regex.matches(it.text) }.text
    }

    private fun reviewClaimed(milestone: Int) = runBlocking {
        app.appPrefsStore.data.first()[booleanPreferencesKey("has_requested_review_at_streak_$milestone")] == true
    }

    @Test
    fun gateThenMissionsInOrderWithProgressThenSuccessStreakAchievementAndReviewPrompt() {
        val alarm = Alarm(name = "Wake", missions = listOf(MissionConfig(dismissMethodId = "typecode"), MissionConfig(dismissMethodId = "math", mathDifficulty = "easy")))
        app.container.alarmStore.upsert(alarm)
        val intent = Intent(app, AlarmActivity::class.java)
            .putExtra(AlarmConstants.EXTRA_ALARM_ID, alarm.id)
            .putExtra(AlarmConstants.EXTRA_ALARM_LABEL, alarm.name)
        ActivityScenario.launch<AlarmActivity>(intent).use { scenario ->
            // The gate previews the first mission; nothing runs before Start Mission.
            waitText("Start Mission")
            compose.onNodeWithText("Mission 1 of 2").assertExists()
            assertTrue(compose.onAllNodes(hasText("WAKE-UP CHECK")).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithText("Start Mission").performClick()

            // Mission 1: type the shown code (the progress pill names the step).
            waitText("WAKE-UP CHECK")
            compose.onNodeWithText("Mission 1 of 2").assertExists()
            val code = shownText(Regex("[A-Z2-9]{6}"))
            compose.onNode(hasSetTextAction()).performTextReplacement(code.lowercase())

            // Mission 2: math, then the success screen plays its fanfare.
            waitText("MATH PROBLEMS")
            compose.onNodeWithText("Mission 2 of 2").assertExists()
            val problem = Regex("""(\d+) ([+−×]) (\d+)""")
            repeat(5) { round ->
                compose.waitUntil(5_000) { compose.onAllNodes(hasText("${round + 1} of 5")).fetchSemanticsNodes().isNotEmpty() }
                val (a, op, b) = problem.matchEntire(shownText(problem))!!.destructured
                val answer = when (op) { "+" -> a.toInt() + b.toInt(); "−" -> a.toInt() - b.toInt(); else -> a.toInt() * b.toInt() }
                compose.onNode(hasSetTextAction()).performTextReplacement(answer.toString())
                if (round == 4) compose.mainClock.autoAdvance = false
                compose.onNodeWithText("Submit").performClick()
            }
            // The ceremony screens loop their animations: the clock runs by hand from here.
            compose.advanceUntil("Alarm turned off!")
            assertTrue("fanfare plays", players.any { it.isPlaying })
            compose.onNodeWithText("Start My Day").performClick()

            // Streak, then the first wake's achievement, whose 1-day milestone claims the review prompt.
            compose.advanceUntil("Done")
            compose.onNodeWithText("Done").performClick()
            compose.advanceUntil("Early Riser")
            compose.onNodeWithText("ACHIEVEMENT UNLOCKED!").assertExists()
            repeat(30) { if (!reviewClaimed(1)) { compose.mainClock.advanceTimeBy(100); Thread.sleep(20) } }
            assertTrue(reviewClaimed(1))
            assertFalse("only the reached milestone", reviewClaimed(3))
            compose.onNodeWithText("Done").performClick()
            repeat(20) { compose.mainClock.advanceTimeBy(100); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        assertEquals(1, app.container.completionStore.totalWakes())
        assertFalse(players.any { it.isPlaying })
        assertEquals(AlarmConstants.ACTION_DISMISS, generateSequence { shadowOf(app).nextStartedService }.last().action)
    }
}
