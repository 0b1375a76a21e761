/*
 * Defines the helpers shared by the screen tests, then the home screen tests. paidContainer
 * prepares the process-wide app container (onboarding done, paid access granted, alarm store
 * emptied) ahead of a launch. launchApp and withApp start MainActivity and wait for the home
 * screen; withApp closes it even when the block throws. waitForText, tap and tab find nodes by
 * text, polling until they appear and settling the UI afterwards. recordStreak seeds completion
 * history. The tests check what the home cards show and where each one leads, including the sleep
 * card's install-then-permission path and the weather card's location search.
 */
package com.galveno.pushclock.ui.screens

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.aidl.IHealthConnectService
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.backend.backup.BackupCompletionsDto
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.testing.LocalServers
import com.galveno.pushclock.testing.grantPaidAccess
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

/** The app as a paid user with onboarding done: the container, then MainActivity launched. */
internal fun paidContainer(): AppContainer {
    // The container belongs to the application object, so every test in the JVM shares it and its
    // stores.
    val container = ApplicationProvider.getApplicationContext<PushClockApplication>().container
    // The preference setters suspend, so the helper blocks until each one has finished.
    runBlocking { container.appPrefs.setOnboardingCompleted(true) }
    grantPaidAccess()
    // Stored alarms outlive a test method (one DataStore per JVM): start from none.
    runBlocking { container.alarmStore.awaitLoaded() }
    // Each alarm in the current snapshot is deleted by id, so tests start with an empty list.
    container.alarmStore.alarms.value.forEach { container.alarmStore.delete(it.id) }
    return container
}

internal fun ComposeTestRule.launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { waitForText("Home") }

/** Runs [block] on a launched MainActivity, then closes it. */
internal fun ComposeTestRule.withApp(block: (ActivityScenario<MainActivity>) -> Unit) {
    val scenario = launchApp()
    // finally closes the scenario even when an assertion fails, so the next test launches a fresh
    // activity.
    try { block(scenario) } finally { scenario.close() }
}

/**
 * Passes as soon as any node matches, with exact or substring matching. waitUntil throws once the
 * timeout passes, 10 s by default.
 */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    // Takes the first match when several nodes carry the text.
    val node = onAllNodesWithText(text, substring = substring)[0]
    // Scrolling is tried but a failure is ignored, since nodes outside a scrollable container have
    // nothing to scroll.
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Wake-ups at 07:00 on the [days] days up to today (installed before them), so the streak is [days]. */
internal fun recordStreak(container: AppContainer, days: Int) = runBlocking {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 0) }
    val completions = (0 until days).associate {
        (fmt.format(cal.time) to cal.timeInMillis / 1000.0).also { cal.add(Calendar.DAY_OF_YEAR, -1) }
    }
    container.completionStore.mergeSnapshot(
        BackupCompletionsDto(completions = completions, installDate = cal.timeInMillis / 1000.0 - 86_400),
    )
}

/** Taps a bottom-bar tab (drawn after the screen, so its label is the last node with that text). */
internal fun ComposeTestRule.tab(label: String) {
    // onLast relies on the bar being drawn after the screen, so a screen title with the same label
    // is skipped.
    onAllNodesWithText(label).onLast().performClick()
    waitForIdle()
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            // Runs once before any test in this class.
            LocalServers.useWeather()
        }
    }

    @Test
    fun homeShowsNextAlarmAndStreak() {
        val container = paidContainer()
        val alarm = Alarm(name = "Gym", hour = 6, minute = 30)
        // An enabled 06:30 alarm, upserted before launch, is what the home card shows as the next
        // alarm.
        container.alarmStore.upsert(alarm)
        recordStreak(container, 3)
        compose.withApp {
            compose.waitForText(alarm.timeString)
            compose.onNodeWithText("Gym").assertExists()
            compose.onNodeWithText("Rings in", substring = true).assertExists()
            // The count and its label must belong to the same merged node.
            compose.onNode(hasText("3") and hasText("days streak")).assertExists()
            // The card edits the alarm it shows.
            compose.tap("Gym")
            compose.waitForText("Edit Alarm")
        }
    }

    @Test
    fun homeCardsOpenWhatTheyName() {
        paidContainer()
        compose.withApp { scenario ->
            compose.tap("Create Alarm")
            compose.waitForText("New Alarm")
            compose.tap("Back")
            // Pairs each tile's text with a text or description that only the screen it opens
            // shows.
            listOf(
                "days streak" to "Previous month",
                "badges" to "Badges earned",
                "Total" to "Total Wakes",
                "Avg. Wake Time" to "Avg. Wake Time",
                "Avg. Response" to "Avg. Response",
                "History" to "Wake up Times",
                "Wake-Up Goal" to "Wake Up Goal",
            ).forEach { (tile, opened) ->
                compose.tap(tile, substring = tile == "badges")
                compose.waitUntil(10_000) {
                    // Content descriptions are accepted too, for screens whose marker is not plain
                    // text.
                    compose.onAllNodes(hasText(opened) or hasContentDescription(opened)).fetchSemanticsNodes().isNotEmpty()
                }
                // Back returns to the home screen before the next tile is tapped.
                androidx.test.espresso.Espresso.pressBack()
                compose.waitForIdle()
            }
            // Without Health Connect the sleep card opens its store page; once it is installed there and
            // the user comes back, the card asks for access, and after the grant it shows the last 7 days.
            compose.tap("Track your sleep")
            // With Health Connect absent, the tap starts an activity that the application shadow
            // records.
            val store = shadowOf(ApplicationProvider.getApplicationContext<PushClockApplication>()).nextStartedActivity
            // The intent must target the store app's package.
            assertEquals("com.android.vending", store.`package`)
            // Installed: the platform's Health Connect service is there when the app comes back.
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
            // Pausing to STARTED and resuming again mirrors the user coming back, which prompts
            // the card to check again.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.tap("Track your sleep")
            scenario.onActivity {
                // The second tap launches a permission request for a result, and its intent
                // carries the permission names.
                val request = shadowOf(it).nextStartedActivityForResult?.intent
                val asked = request?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()
                assertEquals(listOf("android.permission.health.READ_SLEEP"), asked)
                // The user allows it: the package's own record marks the permission granted, as Health Connect reads it.
                shadowOf(it.packageManager).getInternalMutablePackageInfo(it.packageName).apply {
                    // The grant is written into the app's own package record. If the manifest did
                    // not declare the permission, indexOf returns -1 and this line throws.
                    requestedPermissionsFlags[requestedPermissions.indexOf(asked!![0])] = PackageInfo.REQUESTED_PERMISSION_GRANTED
                }
                // The result copies the request's extras and adds a granted status for the one
                // permission asked for.
                val granted = Intent().putExtras(request!!)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED))
                // Delivering RESULT_OK to the activity completes the request, and the card should
                // then switch to its sleep summary.
                shadowOf(it).receiveResult(request, Activity.RESULT_OK, granted)
            }
            compose.waitForText("Last 7 days")
        }
    }

    @Test
    fun weatherCardShowsForecastAndPlaceCanBeChosen() {
        paidContainer()
        compose.withApp {
            // Forecast loading gets 15 s instead of the default 10 s.
            compose.waitForText("New York", substring = true, timeout = 15_000)
            compose.onNodeWithText("Weather by Open-Meteo.com").assertExists()
            compose.onNodeWithContentDescription("Change location").performClick()
            compose.waitForText("Weather Location")
            // A partial query; the results must include a Berlin entry to tap.
            compose.onNodeWithText("Search for a city").performTextInput("Ber")
            compose.tap("Berlin", substring = true)
            // The card picks up the new place, again within 15 s.
            compose.waitForText("Berlin", substring = true, timeout = 15_000)
        }
    }
}
