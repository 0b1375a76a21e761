/*
 * Runs end-to-end Robolectric tests that launch MainActivity against the real app container and
 * check which screens a user reaches from a given stored state. The @Before hook writes a
 * signed-out, not-onboarded starting point into the preferences, and each test flips only what it
 * needs before launching. waitText does the waiting, and tab finds bottom-bar entries by role.
 * Paywall presentations are counted from log lines tagged Superwall. Private state, such as the
 * current theme id and AppOpenTracker's pending source, is read by reflection.
 */
package com.galveno.pushclock

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.view.ContextThemeWrapper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.analytics.AppOpenTracker
import com.galveno.pushclock.billing.SuperwallManager
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.PermissionState
import com.galveno.pushclock.reminders.ReminderNotifications
import com.galveno.pushclock.testing.grantPaidAccess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** A bottom-bar tab of AppNav (screens may show the same word elsewhere). */
fun ComposeTestRule.tab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/**
 * Polls until at least one node has a text entry equal to text; once timeoutMs passes (15 s unless
 * given), waitUntil fails the test.
 */
fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Getters, not stored fields, so each access resolves the Application of the test now running
     * and its container's preferences.
     */
    private val app get() = ApplicationProvider.getApplicationContext<PushClockApplication>()
    private val prefs get() = app.container.appPrefs

    // DataStore outlives the per-method Application: each test states what it starts from.
    @Before
    fun signedOutNewUser() = runBlocking {
        // Each flag is written explicitly because an earlier test may have left it set; the last
        // line also clears a stored referral code such as the FIRST100 one used below.
        prefs.setOnboardingCompleted(false)
        prefs.setEntitled(false)
        prefs.setReferralUnlocked(false)
        prefs.setLastKnownEntitled(false)
        prefs.setReferralCode("")
    }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    @Test
    fun launchShowsSplashThenWelcomeThenOnboarding() {
        // The manifest gives MainActivity the starting theme; the check after launch shows the
        // activity has left it by the time the welcome content is on screen.
        val info = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0)
        assertEquals(R.style.Theme_PushClock_Starting, info.theme)
        launch().use { scenario ->
            compose.waitText("End My Snooze Habit →")
            // installSplashScreen hands over to the post-splash theme once the splash condition clears.
            scenario.onActivity {
                // getThemeResId is looked up by reflection on ContextThemeWrapper, which the
                // activity extends, and yields the theme id now in use.
                val themeId = ContextThemeWrapper::class.java.getMethod("getThemeResId").invoke(it) as Int
                assertEquals(R.style.Theme_PushClock, themeId)
            }
            compose.onNodeWithText("End My Snooze Habit →").performClick()
            compose.waitText("Do you feel like a morning person?")
        }
    }

    @Test
    fun onboardedUnpaidUserStaysOnGate() {
        runBlocking { prefs.setOnboardingCompleted(true) }
        launch().use {
            compose.waitText("Get PushClock")
            // syncEntitlement presents the paywall for an onboarded user without access.
            compose.waitUntil(10_000) { ShadowLog.getLogsForTag("Superwall").any { "campaign_trigger" in it.msg } }
            // Counts every presentation logged so far. The assert right after the tap, with no
            // wait in between, shows that View Plans presents exactly once more, synchronously.
            val presented = { ShadowLog.getLogsForTag("Superwall").count { "campaign_trigger" in it.msg } }
            val before = presented()
            compose.onNodeWithText("View Plans").performClick()
            assertEquals(before + 1, presented())
            // None of these buttons may unlock the app. After each tap the test idles, sleeps 300
            // ms for work off the main thread, and expects the gate title still on screen.
            for (button in listOf("Restore Purchases", "Restore Account", "Switch Account")) {
                compose.onNodeWithText(button).performClick()
                compose.waitForIdle()
                Thread.sleep(300)
                compose.waitText("Get PushClock")
            }
            assertFalse(runBlocking { prefs.entitled.first() })
            assertTrue(runBlocking { prefs.onboardingCompleted.first() })
        }
    }

    @Test
    fun storedFirst100CodeAsksForTheReferralPlacement() {
        runBlocking { prefs.setOnboardingCompleted(true); prefs.setReferralCode("FIRST100") }
        launch().use {
            compose.waitText("Get PushClock")
            // Waits for the stored code to reach SuperwallManager, so the tap below is made with
            // it in place.
            compose.waitUntil(5_000) { SuperwallManager.referralCode == "FIRST100" }
            // Counts only log lines naming first_100, so a presentation of any other placement
            // would not satisfy the assert.
            val presented = { ShadowLog.getLogsForTag("Superwall").count { "first_100" in it.msg } }
            val before = presented()
            compose.onNodeWithText("View Plans").performClick()
            assertEquals(before + 1, presented())
        }
    }

    @Test
    fun paidUserReachesAppNavAndItsTabs() {
        runBlocking { prefs.setOnboardingCompleted(true) }
        grantPaidAccess()
        launch().use {
            // Settings appearing marks AppNav as shown; the four labels are then checked with the
            // tab role.
            compose.waitText("Settings")
            listOf("Home", "Alarms", "Social", "Settings").forEach { compose.tab(it).assertExists() }
            compose.tab("Alarms").performClick()
            compose.waitText("Add Alarm")
            compose.tab("Settings").performClick()
            compose.waitText("Appearance")
            // The access seen is remembered for the lapse check.
            compose.waitUntil(5_000) { runBlocking { prefs.lastKnownEntitled() } }
        }
    }

    /**
     * Reads AppOpenTracker's private pendingSource. get(null) works because it is a static field,
     * and the value is the open source not yet consumed, or null.
     */
    private fun pendingSource() = AppOpenTracker::class.java.getDeclaredField("pendingSource")
        .apply { isAccessible = true }.get(null)

    @Test
    fun notificationOpenIsAttributedOnce() {
        // The intent that the evening reminder's content PendingIntent would deliver, taken from
        // its shadow, so the activity is created the same way a notification tap creates it.
        val evening = shadowOf(ReminderNotifications.build(app, "t", "b").contentIntent).savedIntent
        // create() runs only onCreate, so the source is recorded but not yet consumed.
        val first = Robolectric.buildActivity(MainActivity::class.java, evening).create()
        assertEquals(AppOpenTracker.Source.EVENING_NOTIFICATION, pendingSource())
        // onCreate strips the reminder extra from the intent, which is why the recreation below
        // attributes nothing.
        assertFalse(first.get().intent.hasExtra(ReminderNotifications.EXTRA_FROM_EVENING_REMINDER))
        // The open consumes the attribution.
        first.start().resume()
        assertNull(pendingSource())
        // A recreated activity gets the same intent back: nothing is attributed again.
        Robolectric.buildActivity(MainActivity::class.java, first.get().intent).create()
        assertNull(pendingSource())
        // Trial nudge index 0 is a valid index.
        val nudge = shadowOf(ReminderNotifications.buildTrialNudge(app, "t", "b", 0).contentIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, nudge).create()
        assertEquals(AppOpenTracker.Source.TRIAL_NUDGE, pendingSource())
    }

    @Test
    fun resumeRefreshesPermissionsAfterBackground() {
        launch().use { scenario ->
            compose.waitText("End My Snooze Habit →")
            val states = app.container.permissionsStatusStore.states
            // Camera starts out not granted, so the later GRANTED can only come from a refresh.
            compose.waitUntil(5_000) { states.value[AppPermission.CAMERA] != PermissionState.GRANTED }
            // Moving back to STARTED pauses the activity; the permission changes while it is
            // paused, and the following resume must pick up the change.
            scenario.moveToState(Lifecycle.State.STARTED)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(10_000) { states.value[AppPermission.CAMERA] == PermissionState.GRANTED }
        }
    }
}
