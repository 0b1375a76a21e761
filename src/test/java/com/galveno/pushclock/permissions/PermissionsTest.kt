/*
 * Checks how the app reports and requests runtime permissions: the Permissions sheet under
 * Settings, the camera check when a camera mission is chosen in the alarm editor, and how
 * PermissionsStatusStore moves between states. Every test runs as an onboarded user with paid
 * access, starts MainActivity through ActivityScenario and grants or refuses permissions through
 * the Robolectric application shadow. resume() moves the activity out of the resumed state and
 * back, which stands in for the user returning from system Settings.
 */
package com.galveno.pushclock.permissions

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.testing.LocalServers
import com.galveno.pushclock.testing.grantPaidAccess
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PermissionsTest {
    /**
     * The rule is empty because each test starts its own ActivityScenario, which lets the test
     * drive lifecycle states and reach the activity's shadow.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Getters, so each access reads the application and store of the test that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<PushClockApplication>()
    private val store get() = app.container.permissionsStatusStore

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            // Both the local backend and the local weather server are started before the first
            // test.
            LocalServers.useBackend()
            LocalServers.useWeather()
        }
    }

    /**
     * Runs before each test, so every test starts past onboarding with paid access and reaches the
     * main tabs.
     */
    @Before
    fun paidUser() {
        runBlocking { app.container.appPrefs.setOnboardingCompleted(true) }
        grantPaidAccess()
    }

    /**
     * Polls for up to 10 seconds until nodes matching the matcher are present, or absent when
     * present is false.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /** Back from system Settings: the activity resumes. */
    private fun resume(scenario: ActivityScenario<MainActivity>) {
        // Stepping down to STARTED pauses the resumed activity, so the move back to RESUMED runs
        // onResume again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun openTab(tab: String) {
        // Text alone could also match other labels, so the Tab role narrows the match to the tab
        // itself.
        val tabNode = hasText(tab) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        waitFor(tabNode)
        compose.onNode(tabNode).performClick()
    }

    private fun activityOf(scenario: ActivityScenario<MainActivity>): MainActivity {
        // onActivity runs the block before returning, so the lateinit is set by the time it is
        // read.
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return activity
    }

    /** Settings › Permissions shows each missing permission's state, prompts for a new one, sends a refused one to Settings, and drops it once granted. */
    @Test
    fun permissionsSheetShowsStatesAndAsks() {
        // Camera is already granted, so it must not be listed. Microphone is marked as asked but
        // never granted, so it shows Off. Location is untouched, so it shows Not Set.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        store.markAsked(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openTab("Settings")
            waitFor(hasText("Permissions"))
            compose.onNodeWithText("Permissions").performScrollTo().performClick()
            waitFor(hasText("Microphone") and hasText("Off"))
            compose.onNode(hasText("Location") and hasText("Not Set")).assertExists()
            compose.onNodeWithText("Camera").assertDoesNotExist()

            // A permission never asked for opens the system request dialog, here for coarse
            // location only.
            compose.onNodeWithText("Location").performClick()
            assertArrayEquals(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                shadowOf(activityOf(scenario)).lastRequestedPermission.requestedPermissions,
            )
            // Clearing older started activities makes nextStartedActivity below the one launched
            // by the Microphone tap.
            shadowOf(app).clearNextStartedActivities()
            // A permission already refused can't be requested again, so the tap sends the user to
            // the app's page in system Settings.
            compose.onNodeWithText("Microphone").performClick()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

            // After the grant and a resume the Microphone row disappears, since the sheet lists
            // only permissions still missing.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            resume(scenario)
            waitFor(hasText("Microphone"), present = false)
        }
    }

    /** Choosing a camera mission in the alarm editor asks for the camera first: refused opens the sheet, granted selects it. */
    @Test
    fun cameraMissionAsksFirst() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openTab("Alarms")
            waitFor(hasContentDescription("Add Alarm"))
            compose.onNodeWithContentDescription("Add Alarm").performClick()
            waitFor(hasText("Mission Alarm"))
            compose.onNodeWithText("Mission Alarm").performClick()
            waitFor(hasText("Add mission"))
            compose.onNodeWithText("Add mission").performScrollTo().performClick()
            waitFor(hasText("Push-ups"))
            compose.onNodeWithText("Push-ups").performScrollTo().performClick()
            // Choosing Push-ups sends a camera request instead of selecting the mission.
            val activity = activityOf(scenario)
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
            // The refusal is passed straight to the activity's result callback, as if the user had
            // declined the system dialog.
            scenario.onActivity {
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            waitFor(hasText("PushClock needs camera access."))
            // While camera access is refused, the sheet shows Camera as Off and Save Mission stays
            // disabled.
            compose.onNode(hasText("Camera") and hasText("Off")).assertExists()
            compose.onNodeWithText("Save Mission").assertIsNotEnabled()

            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            resume(scenario)
            waitFor(hasText("PushClock needs camera access."), present = false)
            // Once camera access is granted, the mission selects on a tap.
            compose.onNodeWithText("Push-ups").performClick()
            compose.onNodeWithText("Save Mission").assertIsEnabled()
            // The same request object is still the last one, so selecting the mission after the
            // grant did not ask again.
            assertSame(request, shadowOf(activity).lastRequestedPermission)
        }
    }

    /** refresh() follows grants and refusals: never asked → Not Set, asked → Off (and Alarms with it), granted, revoked. */
    @Test
    fun storeRefreshFollowsGrantsAndDenials() = runBlocking {
        // The getter is read once, so every call below uses the same store instance.
        val store = store
        store.ensureLoaded()
        store.refresh()
        // Never asked for and not granted gives NOT_DETERMINED.
        assertEquals(PermissionState.NOT_DETERMINED, store.capabilityState(AlarmCapability.NOTIFICATIONS))
        store.markAsked(Manifest.permission.POST_NOTIFICATIONS)
        store.refresh()
        // Once marked as asked, a permission still not granted reads as DENIED, and the ALARMS
        // permission follows the notifications capability.
        assertEquals(PermissionState.DENIED, store.capabilityState(AlarmCapability.NOTIFICATIONS))
        assertEquals(PermissionState.DENIED, store.state(AppPermission.ALARMS))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        store.refresh()
        assertEquals(PermissionState.GRANTED, store.capabilityState(AlarmCapability.NOTIFICATIONS))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        store.refresh()
        // Revoking after a grant goes back to DENIED, not NOT_DETERMINED, because the permission
        // was already marked as asked.
        assertEquals(PermissionState.DENIED, store.capabilityState(AlarmCapability.NOTIFICATIONS))
    }
}
