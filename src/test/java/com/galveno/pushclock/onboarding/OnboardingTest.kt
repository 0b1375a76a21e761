/*
 * Drives the whole onboarding flow of MainActivity under Robolectric against the local backend,
 * from the Welcome screen to the paywall gate and on to the first alarm. Small helpers wrap the
 * repeated actions: next() presses Continue, answer() picks an option on a question screen, step()
 * passes a screen that has no input, picker() and pickTime() read and set the native TimePicker,
 * sign() draws a signature and referralAttempts() counts rows on the server. The single test
 * checks that Back keeps earlier answers. It then checks that the answers reach the app
 * preferences while no alarm exists without access. Once access is granted, it checks that the
 * staged alarm is stored and booked with AlarmManager.
 */
package com.galveno.pushclock.onboarding

import android.app.AlarmManager
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog
import com.galveno.pushclock.models.SoundCategory
import com.galveno.pushclock.models.Weekday
import com.galveno.pushclock.reminders.ReminderReceiver
import com.galveno.pushclock.testing.LocalServers
import com.galveno.pushclock.testing.grantPaidAccess
import com.galveno.pushclock.tab
import com.galveno.pushclock.waitText
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Robolectric runs every test here on a fixed 411×891 dp screen, so the touch offsets in sign()
 * land in the same place on every run.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        // Base URL of the local backend, set once for the class before any test runs;
        // referralAttempts() queries it directly, bypassing the app.
        private lateinit var backend: String

        @JvmStatic
        @BeforeClass
        fun servers() {
            backend = LocalServers.useBackend()
        }
    }

    private val continueButton get() = compose.onNodeWithText("Continue")

    /**
     * Waiting for idle first lets the enabled state of Continue catch up with the last tap or text
     * change before the assertion runs.
     */
    private fun next() {
        compose.waitForIdle()
        continueButton.assertIsEnabled().performClick()
    }

    /**
     * Checking that Continue is disabled before the tap proves the screen can't be passed without
     * choosing an answer.
     */
    private fun answer(question: String, option: String) {
        compose.waitText(question)
        continueButton.assertIsNotEnabled()
        compose.onNodeWithText(option).performClick()
        next()
    }

    /**
     * For screens with nothing to choose: waits for the title, then continues.
     */
    private fun step(title: String) {
        compose.waitText(title)
        next()
    }

    private fun picker(): TimePicker {
        // Depth-first search of the view tree that returns the first TimePicker found, or null
        // when a branch has none.
        fun find(v: View): TimePicker? = v as? TimePicker
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        compose.waitForIdle()
        // The !! fails the test at once if no TimePicker is in the window.
        return find(compose.activity.window.decorView)!!
    }

    /** Turns the wheels as a user would: the picker's own change listener reports the time. */
    private fun pickTime(hour: Int, minute: Int) = compose.runOnUiThread {
        picker().apply { this.hour = hour; this.minute = minute }
    }

    /**
     * Draws one stroke in the signature area by swiping across the root, starting 40 px right of
     * the label's left edge and 120 px below it, and ending 300 px right and 220 px below, over
     * 400 ms.
     */
    private fun sign() {
        val label = compose.onNodeWithText("Sign to make it official").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            swipe(Offset(label.left + 40f, label.bottom + 120f), Offset(label.left + 300f, label.bottom + 220f), 400)
        }
    }

    /**
     * Reads every referral_redemptions row through the REST endpoint, sending the service key as
     * both apikey and bearer token. It counts how many times the exact text "code":"<code>"
     * appears in the raw JSON, so the match is case-sensitive and has to use the case the app
     * stores.
     */
    private fun referralAttempts(code: String): Int {
        val conn = URL("$backend/rest/v1/referral_redemptions?select=*").openConnection() as HttpURLConnection
        conn.setRequestProperty("apikey", LocalServers.SERVICE_KEY)
        conn.setRequestProperty("Authorization", "Bearer ${LocalServers.SERVICE_KEY}")
        val body = conn.inputStream.bufferedReader().readText()
        return Regex("\"code\":\"$code\"").findAll(body).count()
    }

    @Test
    fun everyStepInOrderThenGateThenFirstAlarmOncePaid() {
        // The preferences are read directly after onboarding ends, to check what each screen
        // saved.
        val app = compose.activity.application as PushClockApplication
        val prefs = app.container.appPrefs
        // A sound the picker lists (at most four per category), other than the preselected one.
        val sound = SoundCategory.entries.filter { it != SoundCategory.MY_SOUNDS }
            .flatMap { AlarmSoundCatalog.byCategory(it).take(4) }.first { it != AlarmSound.ONBOARDING_DEFAULT }

        // Welcome -> onboarding; back at the first step returns to Welcome.
        compose.waitText("End My Snooze Habit →")
        compose.onNodeWithText("End My Snooze Habit →").performClick()
        compose.waitText("Do you feel like a morning person?")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitText("End My Snooze Habit →")
        compose.onNodeWithText("End My Snooze Habit →").performClick()

        answer("Do you feel like a morning person?", "Not yet")
        // Back keeps the answer: the first step can continue at once.
        compose.waitText("What's your age range?")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitText("Do you feel like a morning person?")
        next()
        answer("What's your age range?", "25-34")
        answer("What best describes you?", "Other")
        answer("What is your biggest obstacle to getting out of bed?", "I hit snooze repeatedly")
        answer("What is your first thought when your alarm goes off?", "Just 5 more minutes...")
        step("PushClock prevents you from snoozing")
        answer("How many alarms do you usually set?", "2 or 3")
        answer("Would you trust yourself to wake up with one alarm?", "No, never")
        answer("Do you ever turn off your alarm and go back to sleep?", "Sometimes")
        step("One Alarm. One Mission. You're up.")
        answer("How do you feel when setting your alarm at night?", "Neutral")
        answer("How do you usually feel after waking up?", "Still sleepy")
        answer("How long until you feel fully awake?", "Instantly")
        step("It's not a discipline problem")

        compose.waitText("What time do you usually wake up?")
        // 8:15 becomes the usual wake time; it is read back after Back and later stored as
        // usualHour and usualMinute.
        pickTime(8, 15)
        next()
        compose.waitText("What time do you want to be up by?")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitText("What time do you usually wake up?")
        // Going back to this screen has to show the time picked earlier, not a default.
        assertEquals(8 to 15, picker().let { it.hour to it.minute })
        next()
        compose.waitText("What time do you want to be up by?")
        pickTime(6, 45)
        next()
        // Back to the usual time and on again keeps the goal.
        compose.waitText("Waking up at 6:45 AM is your target.")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitText("What time do you want to be up by?")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitText("What time do you usually wake up?")
        next()
        compose.waitText("What time do you want to be up by?")
        // The goal stays 6:45 after stepping back two screens and forward again.
        assertEquals(6 to 45, picker().let { it.hour to it.minute })
        next()
        step("Waking up at 6:45 AM is your target.")
        step("Early to bed and early to rise makes a man healthy, wealthy, and wise.")
        step("90 min") // 8:15 usual - 6:45 goal
        step("Let's create your first alarm!")
        compose.waitText("You set a goal. Now set the alarm.")
        // The alarm picker opens already set to the goal time.
        assertEquals(6 to 45, picker().let { it.hour to it.minute })
        next()

        compose.waitText("Which days should your alarm repeat?")
        // Each tap toggles a day. After tapping Monday to Friday no day is left selected, and
        // Continue is disabled. Tapping Saturday and Monday then gives the set that is checked
        // later in the preferences and on the alarm.
        listOf(Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY)
            .forEach { compose.onNodeWithText(it.fullName).performClick() }
        continueButton.assertIsNotEnabled()
        compose.onNodeWithText(Weekday.SATURDAY.fullName).performClick()
        compose.onNodeWithText(Weekday.MONDAY.fullName).performClick()
        next()

        compose.waitText("Choose your mission")
        // The mission list scrolls, so the option is brought into view before it is tapped.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Math problems"))
        compose.onNodeWithText("Math problems").performClick()
        next()
        step("No way to snooze.\nNo way to ignore.")
        compose.waitText("Pick your alarm sound")
        // The chosen sound may be below the fold in the sound list.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(sound.displayName))
        compose.onNodeWithText(sound.displayName).performClick()
        next()
        answer("Keep alarm playing during mission?", "No")
        answer("Where did you hear about us?", "Other")

        // Referral: empty sends nothing; an unknown code is reported not found by the backend.
        compose.waitText("Enter referral code (optional)")
        compose.onNodeWithText("Submit").assertIsNotEnabled()
        // The code is typed in lower case, and the count below looks for "NOPE42", so one server
        // attempt has to be stored with the code upper-cased.
        compose.onNode(hasSetTextAction()).performTextInput("nope42")
        compose.onNodeWithText("Submit").performClick()
        compose.waitText("Code not found")
        assertEquals(1, referralAttempts("NOPE42"))
        // Clearing the field disables Submit again. Continuing with the field empty leaves
        // referralCode null, which is asserted after the flow ends.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("Submit").assertIsNotEnabled()
        next()

        step("Get out of bed 5x faster with PushClock vs on your own")
        step("250,000+ people are choosing to wake up on time")
        compose.waitText("Allow notifications so your alarm can wake you")
        // Refusing notifications does not block the flow; the next screen still appears.
        compose.onNodeWithText("Don't Allow").performClick()

        compose.waitText("Sign your commitment")
        // Continue follows the drawing: it is disabled with no stroke, enabled after one, and
        // disabled again after Clear.
        continueButton.assertIsNotEnabled()
        sign()
        continueButton.assertIsEnabled()
        compose.onNodeWithText("Clear").performClick()
        continueButton.assertIsNotEnabled()
        sign()
        next()

        // This screen gets a longer wait of up to 60 seconds than the default used by the other
        // screens.
        compose.waitText("Your Morning Plan", 60_000)
        compose.onNodeWithText("Begin").performClick()

        // Unpaid: completed and answers stored, no access granted, the gate shows.
        compose.waitText("Get PushClock")
        runBlocking {
            assertTrue(prefs.onboardingCompleted.first())
            assertFalse(prefs.entitled.first())
            assertEquals(8 to 15, prefs.usualHour.first() to prefs.usualMinute.first())
            assertEquals(6 to 45, prefs.goalHour.first() to prefs.goalMinute.first())
            // Repeat days are stored as Calendar day numbers joined by a comma, Monday before
            // Saturday.
            assertEquals("${Calendar.MONDAY},${Calendar.SATURDAY}", prefs.alarmRepeatDays.first())
            assertEquals("math", prefs.dismissMethodId.first())
            assertEquals(sound.rawValue, prefs.firstAlarmSound.first())
            assertFalse(prefs.missionAlarmSoundEnabled.first())
            assertNull(prefs.referralCode.first())
        }
        // Without access, the alarm built during onboarding is not added to the store yet.
        assertTrue(app.container.alarmStore.alarms.value.isEmpty())
        // Ending onboarding syncs the entitlement at once: the trial nudges are booked and the paywall asked for once.
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        // Paywall requests are counted from the Superwall log lines that contain
        // "campaign_trigger".
        val paywalls = { ShadowLog.getLogsForTag("Superwall").count { "campaign_trigger" in it.msg } }
        // Passes only when a paywall was requested and an ACTION_TRIAL_NUDGE alarm is booked, both
        // caused by finishing onboarding.
        compose.waitUntil(10_000) {
            paywalls() > 0 && shadowOf(alarmManager).scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == ReminderReceiver.ACTION_TRIAL_NUDGE }
        }
        // Exactly one paywall request: finishing onboarding doesn't trigger it twice.
        assertEquals(1, paywalls())

        // Access granted (test code): the staged first alarm is adopted, listed and scheduled.
        grantPaidAccess()
        compose.waitUntil(10_000) { app.container.alarmStore.alarms.value.isNotEmpty() }
        // single() also checks that adopting the staged alarm doesn't add it twice.
        val alarm = app.container.alarmStore.alarms.value.single()
        assertEquals(6 to 45, alarm.hour to alarm.minute)
        assertEquals(setOf(Weekday.MONDAY, Weekday.SATURDAY), alarm.repeatDays)
        assertEquals("math", alarm.missions.single().dismissMethodId)
        assertEquals(sound, alarm.sound)
        // The Alarms tab has to list the adopted alarm by its formatted time.
        compose.tab("Alarms").performClick()
        compose.waitText(alarm.timeString)
        // Booking can lag behind the store, so the test polls AlarmManager for an entry whose
        // trigger time falls at 6:45 in local time.
        compose.waitUntil(10_000) {
            shadowOf(alarmManager).scheduledAlarms.any {
                val fire = Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }
                fire.get(Calendar.HOUR_OF_DAY) == 6 && fire.get(Calendar.MINUTE) == 45
            }
        }
    }
}
