/*
 * Exercises the settings screens through MainActivity on a paid container. Each choice is checked
 * on screen and also where it is stored or applied: preferences read back with first(), AppCompat
 * and framework locale state, component states of launcher aliases, widget views from the shadow
 * AppWidgetManager, scheduled alarms with their PendingIntents, and intents started by the
 * activity. Two tests launch the app a second time to show that a setting holds across a restart.
 * findTimePicker reads the window manager's view list by reflection, because the reminder time
 * sheet lives in its own window, beyond the activity's decor view.
 */
package com.galveno.pushclock.ui.screens.settings

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.R
import com.galveno.pushclock.backend.withoutFrameworkCredentialService
import com.galveno.pushclock.models.AppIconOption
import com.galveno.pushclock.testing.LocalServers
import com.galveno.pushclock.ui.screens.paidContainer
import com.galveno.pushclock.ui.screens.recordStreak
import com.galveno.pushclock.ui.screens.tab
import com.galveno.pushclock.ui.screens.tap
import com.galveno.pushclock.ui.screens.waitForText
import com.galveno.pushclock.ui.screens.withApp
import com.galveno.pushclock.widget.NextAlarmWidgetProvider
import com.galveno.pushclock.widget.WidgetBackgroundOption
import com.galveno.pushclock.widget.WidgetBackgroundStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPendingIntent

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            // Runs once before any test in this class.
            LocalServers.useBackend()
        }
    }

    /**
     * A getter, so each use reads the current application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun openSettings() {
        compose.tab("Settings")
        compose.waitForText("General")
    }

    /**
     * Takes the next recorded started-activity intent; !! fails the test when the tapped row
     * started nothing.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity!!

    @Test
    fun appearanceChangesThemeAtOnceAndAfterRestart() {
        val container = paidContainer()
        // Reads the status bar appearance on the UI thread and hands it out through a captured
        // local. Light bars stand for the light theme here.
        fun lightBars(scenario: androidx.test.core.app.ActivityScenario<*>): Boolean {
            var light = false
            scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }
            return light
        }
        compose.withApp { scenario ->
            assertTrue(lightBars(scenario))
            openSettings()
            compose.tap("Appearance")
            compose.tap("Dark")
            compose.waitUntil(5_000) { !lightBars(scenario) }
            // The choice is also written to preferences as "dark".
            assertEquals("dark", runBlocking { container.appPrefs.appearance.first() })
        }
        // A fresh launch must come up dark, which shows the stored choice is applied on start.
        compose.withApp { scenario -> compose.waitUntil(5_000) { !lightBars(scenario) } }
    }

    @Test
    fun languageChoiceAppliesAndSurvivesRestart() {
        val container = paidContainer()
        compose.withApp { scenario ->
            openSettings()
            compose.tap("Language")
            compose.tap("Deutsch", substring = true)
            // AppCompat records the choice at once, before the screen updates.
            compose.waitUntil(5_000) { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "de" }
            compose.waitForText("Deutsch", substring = true)
            // The framework's per-app locale (API 33+: it reconfigures the app; Robolectric only records it).
            assertEquals("de", app.getSystemService(android.app.LocaleManager::class.java).applicationLocales.toLanguageTags())
            // Applied as the system does, the screens show the German texts.
            RuntimeEnvironment.setQualifiers("+de")
            // Recreating the activity under the German qualifier makes it reload its resources.
            scenario.recreate()
            compose.waitForText("Einstellungen")
            // Restores the English qualifier so later tests render their English texts.
            RuntimeEnvironment.setQualifiers("+en-rUS")
        }
        assertEquals("de", runBlocking { container.appPrefs.language.first() })
        // A new process starts without AppCompat's in-memory choice; the app applies the stored one.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        // On relaunch the app restores "de" into AppCompat from its stored preference.
        compose.withApp { assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags()) }
    }

    @Test
    fun appIconSheetLocksGoldAndSwitchesTheLauncherAlias() {
        val container = paidContainer()
        // A 3-day streak is below the 30-day requirement shown on the Gold option, so Gold stays
        // locked.
        recordStreak(container, 3)
        val pm = app.packageManager
        // Reads the enabled state of the launcher component that belongs to the option.
        fun state(option: AppIconOption) = pm.getComponentEnabledSetting(option.component(app))
        compose.withApp {
            openSettings()
            compose.tap("App Icon")
            AppIconOption.entries.forEach { compose.waitForText(it.displayName) }
            compose.onNodeWithContentDescription("Locked").assertExists()
            compose.onNodeWithText("30 day streak").assertExists()
            // Tapping the locked Gold option leaves the current icon at BLUE.
            compose.onAllNodesWithText("Gold")[0].performClick()
            assertEquals(AppIconOption.BLUE, AppIconOption.current(app))
            compose.onAllNodesWithText("Purple")[0].performClick()
            compose.waitForIdle()
            // Switching enables the chosen alias and disables the old one, so current() reports
            // PURPLE.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AppIconOption.PURPLE))
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AppIconOption.BLUE))
            assertEquals(AppIconOption.PURPLE, AppIconOption.current(app))
        }
    }

    @Test
    fun widgetBackgroundSavesRefreshesAndAsksToPin() {
        paidContainer()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // A placed widget whose view is rebuilt when the background changes.
        val id = widgets.createWidget(NextAlarmWidgetProvider::class.java, R.layout.widget_next_alarm)
        // Pin requests are reported as supported, so asking to pin should not fail.
        widgets.setRequestPinAppWidgetSupported(true)
        compose.withApp {
            openSettings()
            compose.tap("Widget Background")
            compose.tap("Aurora")
            // The choice is stored at once, and the placed widget is redrawn with the matching sky
            // drawable.
            assertEquals(WidgetBackgroundOption.AURORA, WidgetBackgroundStore.read(app))
            val sky = widgets.getViewFor(id).findViewById<ImageView>(R.id.next_alarm_sky)
            assertEquals(R.drawable.sky_background_aurora, shadowOf(sky.drawable).createdFromResId)
            compose.tap("Add to home screen")
            // No error message may appear after the pin request.
            compose.onAllNodesWithText("Couldn't", substring = true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        }
    }

    @Test
    fun alarmSettingsTogglesPersist() {
        val prefs = paidContainer().appPrefs
        compose.withApp {
            openSettings()
            compose.tap("Alarm Settings")
            // Four taps change three preferences, and the wait expects all three to be off, so
            // each must start on.
            compose.tap("Sound Effects")
            compose.tap("Play Sound During Mission")
            compose.tap("Record My Missions")
            compose.tap("Record missions")
            compose.waitUntil(5_000) {
                runBlocking {
                    !prefs.pushupSoundEffectsEnabled.first() && !prefs.missionAlarmSoundEnabled.first() &&
                        !prefs.missionRecordingEnabled.first()
                }
            }
        }
    }

    @Test
    fun notificationSwitchesAndTimeRescheduleReminders() {
        val container = paidContainer()
        val prefs = container.appPrefs
        // One stored alarm is there for the reminders to be scheduled around.
        container.alarmStore.upsert(com.galveno.pushclock.models.Alarm(hour = 6, minute = 30))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // With notifications blocked the row opens the permissions instead.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Reminders are told apart from other scheduled alarms by the action on their
        // PendingIntent's saved intent.
        fun reminders() = alarms.scheduledAlarms.filter {
            (shadowOf(it.operation) as ShadowPendingIntent).savedIntent.action == "com.galveno.pushclock.reminders.FIRE"
        }
        // The sleep reminder is marked by a boolean extra on the same intent.
        fun isSleep(a: org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm) =
            (shadowOf(a.operation) as ShadowPendingIntent).savedIntent.getBooleanExtra("extra_reminder_is_sleep", false)
        compose.withApp { scenario ->
            openSettings()
            compose.tap("Notifications")
            compose.tap("Sleep Reminder")
            compose.waitUntil(5_000) { runBlocking { prefs.sleepReminderEnabled.first() } }
            // Turning the sleep reminder on both stores the preference and schedules a sleep
            // reminder.
            compose.waitUntil(5_000) { reminders().any { isSleep(it) } }
            compose.tap("Remind me at")
            // The wheel, turned as a user turns it (the sheet is its own window).
            compose.waitUntil(5_000) { findTimePicker() != null }
            // Setting the wheel's values programmatically fires its change listener, just as
            // turning it by hand does.
            findTimePicker()!!.apply { hour = 22; minute = 15 }
            // 22:15 is shown as 10:15 in a 12-hour format.
            compose.waitForText("10:15", substring = true)
            compose.waitUntil(5_000) { runBlocking { prefs.reminderHour.first() == 22 && prefs.reminderMinute.first() == 15 } }
            compose.waitUntil(5_000) {
                // Every non-sleep reminder must fire at 22:15 local time, and there must be at
                // least one.
                reminders().filterNot { isSleep(it) }.let { nightly ->
                    nightly.isNotEmpty() && nightly.all {
                        java.util.Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }
                            .let { c -> c.get(java.util.Calendar.HOUR_OF_DAY) == 22 && c.get(java.util.Calendar.MINUTE) == 15 }
                    }
                }
            }
            // The Reminders master switch cancels every reminder and stores itself as off.
            compose.tap("Reminders")
            compose.waitUntil(5_000) { reminders().isEmpty() }
            assertFalse(runBlocking { prefs.remindersMasterEnabled.first() })
        }
    }

    private fun findTimePicker(): android.widget.TimePicker? {
        // Reflection reaches WindowManagerGlobal's view list, which holds the root view of every
        // window the process has added, including the sheet's.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<android.view.View>
        fun find(v: android.view.View): android.widget.TimePicker? = when (v) {
            is android.widget.TimePicker -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Newest windows come last in the list, so the search starts there and finds the sheet's
        // picker before any other.
        return views.reversed().firstNotNullOfOrNull { find(it) }
    }

    @Test
    fun permissionsSheetListsMissingAsksAndReconciles() {
        paidContainer()
        compose.withApp { scenario ->
            openSettings()
            compose.tap("Permissions")
            compose.waitForText("Optional")
            // Only these three appear, since none of them is granted yet.
            listOf("Camera", "Microphone", "Location").forEach { compose.waitForText(it) }
            compose.tap("Camera")
            scenario.onActivity {
                // The tap requests exactly the camera permission, and nothing else.
                assertEquals(Manifest.permission.CAMERA, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
            }
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            // Granting alone changes nothing on screen; pausing and resuming makes the sheet
            // recheck its permissions.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            // The granted Camera row drops out while Microphone, still missing, stays.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Camera").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Microphone").assertExists()
        }
    }

    @Test
    fun helpRowsOpenSystemPagesMailReviewAndLinks() {
        paidContainer()
        compose.withApp {
            openSettings()
            compose.tap("Alarm Troubleshooting")
            compose.tap("App Settings")
            // The troubleshooting rows open the app's system details page and the sound settings.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().action)
            androidx.test.espresso.Espresso.pressBack()
            compose.tap("Recommended Alarm Settings")
            compose.tap("Open Sound Settings")
            assertEquals(Settings.ACTION_SOUND_SETTINGS, nextStarted().action)
            androidx.test.espresso.Espresso.pressBack()

            // Feature requests and support both start a mailto SENDTO intent, told apart by their
            // subjects.
            compose.tap("Request a feature")
            nextStarted().let {
                assertEquals(Intent.ACTION_SENDTO, it.action)
                assertEquals("mailto", it.data!!.scheme)
                assertEquals("AlarmApp - Feature Request", it.getStringExtra(Intent.EXTRA_SUBJECT))
            }
            compose.tap("Contact Support")
            assertEquals("AlarmApp - Support Request", nextStarted().getStringExtra(Intent.EXTRA_SUBJECT))
            compose.tap("Leave a Review")
            // The review row starts its activity later than the tap, so the test polls for it, for
            // up to 10 s.
            compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
            // The view intent's data points at this package's store page.
            assertTrue(nextStarted().dataString!!.contains("play.google.com/store/apps/details?id=${app.packageName}"))
            // Each link row starts an ACTION_VIEW intent whose data must equal the parsed URL.
            listOf(
                "Privacy Policy" to "https://www.alarmapp.example/privacy",
                "Terms of Service" to "https://www.alarmapp.example/terms",
                "Instagram" to "https://www.instagram.com/alarmapp/",
                "TikTok" to "https://www.tiktok.com/@alarmapp",
            ).forEach { (row, url) ->
                compose.tap(row)
                nextStarted().let {
                    assertEquals(Intent.ACTION_VIEW, it.action)
                    assertEquals(Uri.parse(url), it.data)
                }
            }
        }
    }
}
