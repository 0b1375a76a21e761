/*
 * Drives the alarm editor through MainActivity against the real app container. The tests cover
 * creating a mission alarm with time, repeat, missions and sound; reordering, disabling and
 * deleting an existing alarm; and the discard prompt on leaving with edits. Each test first calls
 * paidContainer, which empties the alarm store, then works inside withApp, which launches the
 * activity and always closes it. Outcomes are read from the container's alarm store and the shadow
 * AlarmManager's scheduled alarms. Most of these checks are polled with waitUntil, since saving
 * and scheduling finish after the tap. tapInList and addMission operate the pickers that open over
 * the editor as scrollable lists.
 */
package com.galveno.pushclock.ui.screens

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.MissionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AlarmEditorTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each read fetches the AlarmManager from the current application context.
     */
    private val alarmManager get() =
        ApplicationProvider.getApplicationContext<Context>().getSystemService(AlarmManager::class.java)

    /** Scrolls the topmost scrollable list to [text] and taps it. */
    private fun tapInList(text: String) {
        // Lists are tried from the last in semantics order, the topmost sheet, backwards. The
        // first one that can scroll to the text wins, and first() throws if none can.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        (lists.fetchSemanticsNodes().indices).reversed().first { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
        // onLast picks the match in the picker, since the same text can also appear in the editor
        // behind it.
        compose.onAllNodesWithText(text).onLast().performClick()
        compose.waitForIdle()
    }

    /**
     * Returns only after the "Dismiss method" header is gone, so the next step sees the editor
     * again.
     */
    private fun addMission(label: String) {
        compose.tap("Add mission")
        compose.waitForText("Dismiss method")
        tapInList(label)
        compose.onNodeWithText("Save Mission").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Dismiss method").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Depth-first search of the view tree for the first TimePicker, returning null when there is
     * none. The time wheel is reached as a View because it is not matched through the semantics
     * tree.
     */
    private fun findPicker(view: View): TimePicker? = when (view) {
        is TimePicker -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPicker(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun addAlarmWithMissionsAndSoundIsListedShownAndScheduled() {
        // The container is needed afterwards to read the saved alarm from its store.
        val container = paidContainer()
        compose.withApp { scenario ->
            compose.tab("Alarms")
            compose.onNodeWithContentDescription("Add Alarm").performClick()
            compose.tap("Mission Alarm")
            compose.waitForText("New Alarm")
            // The wheel, turned as a user turns it.
            scenario.onActivity { findPicker(it.window.decorView)!!.apply { hour = 6; minute = 30 } }
            compose.tap("Weekdays")
            addMission("Math problems")
            // Snap This (its camera allowed) can't be saved without its prompt.
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
            compose.tap("Add mission")
            compose.waitForText("Dismiss method")
            tapInList("Snap This")
            // With the prompt still empty, Save Mission stays disabled. Back closes the picker
            // without adding Snap This, so only math and memory are saved.
            compose.onNodeWithText("Save Mission").assertIsNotEnabled()
            Espresso.pressBack()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Dismiss method").fetchSemanticsNodes().isEmpty() }
            addMission("Memory game")
            compose.tap("Sound")
            tapInList("Fire Alarm")
            compose.tap("Save Sound")
            compose.tap("Save Alarm")

            // single() fails unless the save produced exactly one alarm; paidContainer emptied the
            // store beforehand.
            val saved = container.alarmStore.alarms.value.single()
            assertEquals(6 to 30, saved.hour to saved.minute)
            assertEquals(Alarm.weekdayRepeat, saved.repeatDays)
            // Mission ids keep the order in which they were added.
            assertEquals(listOf("math", "memory"), saved.missions.map { it.dismissMethodId })
            assertEquals(AlarmSound("Fire Alarm"), saved.sound)
            compose.waitForText(saved.timeString)
            compose.onNodeWithText("Weekdays", substring = true).assertExists()
            // An entry with AlarmClockInfo is one scheduled with setAlarmClock; any such entry
            // shows that the new alarm was scheduled.
            assertTrue(shadowOf(alarmManager).scheduledAlarms.any { it.alarmClockInfo != null })

            compose.tab("Home")
            compose.waitForText(saved.timeString)
            compose.onNodeWithText("Rings in", substring = true).assertExists()
        }
    }

    @Test
    fun editReorderDisableAndDelete() {
        val container = paidContainer()
        // This alarm is upserted before launch, so the list already shows it with missions in the
        // order math, memory.
        val alarm = Alarm(
            name = "Work", hour = 6, minute = 30,
            missions = listOf(MissionConfig(dismissMethodId = "math"), MissionConfig(dismissMethodId = "memory")),
        )
        container.alarmStore.upsert(alarm)
        compose.withApp {
            compose.tab("Alarms")
            compose.tap("Work", substring = true)
            compose.waitForText("Edit Alarm")
            // Long-press the first mission and drag it below the second.
            compose.onNodeWithText("Add mission").performScrollTo()
            val first = compose.onNodeWithText("Math problems")
            first.performTouchInput { down(center) }
            // One second of test clock turns the touch into a long press before the drag.
            compose.mainClock.advanceTimeBy(1_000)
            // Ten moves of a fifth of the node's height add up to two row heights, enough to carry
            // it past the second row.
            first.performTouchInput { repeat(10) { moveBy(Offset(0f, height * 0.2f)) } }
            first.performTouchInput { up() }
            compose.waitForIdle()
            // A smaller top means higher on screen, so Memory game must now sit above Math
            // problems.
            assertTrue(
                compose.onNodeWithText("Memory game").fetchSemanticsNode().boundsInRoot.top <
                    compose.onNodeWithText("Math problems").fetchSemanticsNode().boundsInRoot.top,
            )
            compose.tap("Save Alarm")
            compose.waitUntil(5_000) {
                // The new order reaches the store only after Save Alarm, so the store is polled
                // until it reads memory, math.
                container.alarmStore.byId(alarm.id)?.missions?.map { it.dismissMethodId } == listOf("memory", "math")
            }

            // The list's switch turns it off and unschedules it.
            compose.waitForText("Alarms")
            // With one alarm stored there is one row, and its switch is taken as the first
            // toggleable node.
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            compose.waitUntil(5_000) { container.alarmStore.byId(alarm.id)?.isEnabled == false }
            // Disabling must also remove every alarm-clock entry from the shadow AlarmManager.
            compose.waitUntil(5_000) { shadowOf(alarmManager).scheduledAlarms.none { it.alarmClockInfo != null } }

            compose.tap("Work", substring = true)
            compose.tap("Delete Alarm")
            compose.waitForText("Delete Alarm?")
            compose.onNodeWithText("Delete").performClick()
            // Deletion is confirmed in the store first, then through the empty-state text on
            // screen.
            compose.waitUntil(5_000) { container.alarmStore.byId(alarm.id) == null }
            compose.waitForText("No alarm set")
        }
    }

    @Test
    fun leavingWithChangesAsksToDiscard() {
        val container = paidContainer()
        val alarm = Alarm(name = "Work", missions = listOf(MissionConfig(dismissMethodId = "math")))
        container.alarmStore.upsert(alarm)
        compose.withApp {
            compose.tab("Alarms")
            compose.tap("Work", substring = true)
            compose.waitForText("Edit Alarm")
            // Unchanged: back leaves at once.
            Espresso.pressBack()
            // Leaving with no edits shows no prompt, so the editor closes straight away.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Edit Alarm").fetchSemanticsNodes().isEmpty() }
            compose.tap("Work", substring = true)
            // Renaming the alarm makes the editor dirty, so Back now asks before leaving.
            compose.onNodeWithText("Work").performTextReplacement("Gym")
            compose.tap("Back")
            compose.waitForText("Discard changes?")
            // Keep Editing leaves the user in the editor with the edit intact.
            compose.tap("Keep Editing")
            compose.onNodeWithText("Edit Alarm").assertExists()
            compose.tap("Back")
            compose.tap("Discard Changes")
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Edit Alarm").fetchSemanticsNodes().isEmpty() }
            // Discarding leaves the stored alarm as it was: still named Work, with no Gym alarm
            // and the list not emptied.
            assertEquals("Work", container.alarmStore.byId(alarm.id)?.name)
            assertNull(container.alarmStore.alarms.value.firstOrNull { it.name == "Gym" })
            assertFalse(container.alarmStore.alarms.value.isEmpty())
        }
    }
}
