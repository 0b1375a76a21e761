/*
 * Drives the app against the local backend to check Google sign-in with backup restore and merge,
 * delayed backup pushes, profile name and avatar storage, account deletion, referral lookup and
 * the cancellation survey. A second class points the backend address at a closed port and checks
 * that sign-in fails while alarms still work. Assertions read the backend's tables directly
 * through serverRows and request with the service key, so they check what the server stored and
 * not only what the UI shows. UI steps go through press and waitForText, and suspend calls go
 * through io. Each test starts signed out, and paid() runs before any launch that needs the paid
 * screens.
 */
package com.galveno.pushclock.backend

import androidx.activity.compose.setContent
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.onboarding.OnboardingData
import com.galveno.pushclock.onboarding.OnboardingState
import com.galveno.pushclock.onboarding.ReferralCodeView
import com.galveno.pushclock.testing.LocalServers
import com.galveno.pushclock.testing.grantPaidAccess
import com.galveno.pushclock.ui.screens.launchApp
import com.galveno.pushclock.ui.screens.waitForText
import java.net.ServerSocket
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The compose rule starts empty because each test launches its own activity, either through
 * ActivityScenario or through launchApp.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountBackupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            // Runs once for the class, before any test, so every sign-in and request goes to the
            // local backend.
            LocalServers.useBackend()
        }
    }

    /** Each test starts signed out; the Supabase session lives as long as the test JVM. */
    @Before
    fun signedOut() = runBlocking {
        // Switched off before signing out, so the Google sign-ins later in the test take the
        // provider path that withoutFrameworkCredentialService describes.
        withoutFrameworkCredentialService()
        container().accountService.signOut()
    }

    /**
     * Marks onboarding completed and grants paid access. Tests call it before each launch that
     * needs the paid screens, and the profile test calls it again after the restart.
     */
    private fun paid() = runBlocking {
        container().appPrefs.setOnboardingCompleted(true)
        grantPaidAccess()
    }

    /**
     * Gives the user's backup row's alarms array as JSON text, or empty text when the user has no
     * row. Callers only check whether a name appears in it.
     */
    private fun backupAlarms(uid: String) =
        serverRows("user_backups", "&user_id=eq.$uid").optJSONObject(0)?.getJSONArray("alarms")?.toString().orEmpty()

    @Test
    fun welcomeSignInRestoresTheBackupMergedWithLocalDataAndStaysUnpaid() {
        // Signing in creates the account's backup row. Waiting for it makes sure the upsert below
        // replaces that row instead of racing it.
        val uid = signInAs("restorer")
        waitFor { serverRows("user_backups", "&user_id=eq.$uid").length() == 1 }
        // What another install left in the account: an alarm, three days of wake-ups and a goal time.
        val now = System.currentTimeMillis() / 1000.0
        // Maps today and the two previous days, each keyed by ISO date, to seconds timestamps
        // 86,400 apart. For example, the day two back gets now − 172,800.
        val days = JSONObject((0..2).associate { LocalDate.now().minusDays(it.toLong()).toString() to now - it * 86_400 })
        // The goal time of 6:15 and an install date nine days back are stored in seconds, in the
        // same shape the restore reads back.
        val row = JSONObject().put("user_id", uid).put("onboarding_completed", false)
            .put("alarms", JSONArray().put(JSONObject("""{"id":"gym-1","name":"Gym","hour":6,"minute":15,"isEnabled":true,"repeatDays":[]}""")))
            .put("completions", JSONObject().put("completions", days).put("installDate", now - 9 * 86_400).put("goalHour", 6).put("goalMinute", 15))
        // request always sends the merge-duplicates preference, so this POST acts as an upsert
        // over the row the sign-in created. The 201 status confirms the server accepted it.
        assertEquals(201, request("POST", "/rest/v1/user_backups", LocalServers.SERVICE_KEY, row.toString()).first)
        // Signing out and clearing onboarding puts the app back at the welcome screen while the
        // account's backup stays on the server. The local alarm added next must survive the merge.
        runBlocking {
            container().accountService.signOut()
            container().appPrefs.setOnboardingCompleted(false)
        }
        container().alarmStore.upsert(Alarm(name = "Local"))

        // Launched directly with onboarding not completed, so the flow starts from the welcome
        // screen's Sign In button.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.press("Sign In")
            compose.press("Sign in with Google")
            // This message shows that sign-in and restore finished while the account has no
            // purchase. The 15 s timeout covers both the sign-in and the restore.
            compose.waitForText("No active purchase found", substring = true, timeout = 15_000)
        }
        val c = container()
        // Filtering to the two names keeps any other alarms the store holds out of the set
        // comparison.
        assertEquals(setOf("Gym", "Local"), c.alarmStore.alarms.value.map { it.name }.filter { it == "Gym" || it == "Local" }.toSet())
        // The three restored consecutive days must count toward the streak. The check uses >=
        // because other entries may add more days.
        assertTrue(c.completionStore.currentStreak() >= 3)
        assertEquals(6 to 15, runBlocking { c.appPrefs.goalTimeIfSet() })
        // The merge is pushed back: the account now holds the local alarm too.
        waitFor { "Local" in backupAlarms(uid) }
    }

    @Test
    fun settingsAccountSignsInOutAndDeletesTheAccount() {
        paid()
        // The sign-in reads the Google account from these properties, the same way signInAs sets
        // them. They must be set before the UI sign-in.
        System.setProperty("pushclock.testGoogleSub", "settings-user")
        System.setProperty("pushclock.testGoogleEmail", "settings-user@example.com")
        compose.launchApp().use {
            compose.press("Settings")
            compose.press("Manage Account")
            compose.press("Sign In or Create Account")
            compose.press("Sign in with Google")
            compose.waitForText("settings-user@example.com")
            compose.press("Sign Out")
            // The first Sign Out tap opens a confirmation. onLast picks the last node with that
            // text, which is the confirming button.
            compose.onAllNodes(androidx.compose.ui.test.hasText("Sign Out")).onLast().performClick()
            compose.press("Sign In or Create Account")
            compose.press("Sign in with Google")
            compose.waitForText("settings-user@example.com")
            val c = container()
            // Read after the second sign-in. The !! throws if signing in left no user id.
            val uid = c.accountService.currentUserId.value!!
            // Uploads a small avatar and saves a profile pointing at it, through the services
            // directly, so deletion has a profile row, a backup row and a stored file to remove.
            val avatar = io { c.profileService.uploadAvatar(byteArrayOf(1, 2, 3)).also { c.profileService.upsertProfile("Dee", it) } }
            waitFor { serverRows("user_backups", "&user_id=eq.$uid").length() == 1 }
            compose.press("Delete Account")
            compose.press("Delete")
            compose.waitForText("Sign In or Create Account")
            assertEquals(0, serverRows("profiles", "&id=eq.$uid").length())
            assertEquals(0, serverRows("user_backups", "&user_id=eq.$uid").length())
            // Rebuilds the object path from the avatar URL by dropping everything up to the first
            // slash after the host and port, then adding a leading slash back. A 404 means the
            // file was deleted along with the account.
            assertEquals(404, request("GET", avatar.substringAfter("127.0.0.1").substringAfter("/").let { "/$it" }, LocalServers.ANON_KEY).first)
            assertFalse(c.accountService.isAuthenticated.value)
        }
    }

    @Test
    fun profileNameAndAvatarAreSavedAndShownAfterARestart() {
        paid()
        signInAs("profile-user")
        // The profile is saved with a null name, so the Settings row still offers to add one.
        val avatar = io {
            container().profileService.uploadAvatar(byteArrayOf(9, 9)).also { container().profileService.upsertProfile(null, it) }
        }
        compose.launchApp().use {
            compose.press("Settings")
            compose.press("Add Your Name")
            compose.waitForText("Change Photo")
            // Save starts disabled and only becomes enabled after a name is typed.
            compose.onNodeWithText("Save").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextInput("Robin")
            compose.press("Save")
            compose.waitForText("Robin")
        }
        // A restart: a new container whose account service restores the stored session.
        ApplicationProvider.getApplicationContext<PushClockApplication>().onCreate()
        // Runs again against the rebuilt container, so the relaunch also has onboarding completed
        // and paid access.
        paid()
        compose.launchApp().use {
            compose.press("Settings")
            compose.waitForText("Robin")
            // The restored session reloads the profile, and its avatar URL must match the uploaded
            // one exactly.
            assertEquals(avatar, container().profileService.myProfile.value?.avatarUrl)
        }
        // The public path is the text after /avatars/ with any query string removed. A 200 status
        // shows the file is readable with only the anon key.
        assertEquals(200, request("GET", "/storage/v1/object/public/avatars/" + avatar.substringAfter("/avatars/").substringBefore("?"), LocalServers.ANON_KEY).first)
    }

    @Test
    fun changesArePushedAFewSecondsAfterTheLastOne() {
        val uid = signInAs("pusher")
        waitFor { serverRows("user_backups", "&user_id=eq.$uid").length() == 1 }
        val c = container()
        // Two changes in a row. The push should come a few seconds after the last one, not after
        // each change.
        c.alarmStore.upsert(Alarm(name = "Pushed later"))
        c.completionStore.recordCompletion("math")
        // One second later the backup still lacks the alarm, which shows the push is delayed
        // rather than immediate.
        Thread.sleep(1_000)
        assertFalse("Pushed later" in backupAlarms(uid))
        // Both the alarm and today's completion key must then appear in the same backup row.
        waitFor {
            val row = serverRows("user_backups", "&user_id=eq.$uid").getJSONObject(0)
            "Pushed later" in row.getJSONArray("alarms").toString() &&
                row.getJSONObject("completions").getJSONObject("completions").has(LocalDate.now().toString())
        }
    }

    @Test
    fun unknownReferralCodeIsNotFoundAndTheCancelSurveyIsStored() {
        paid()
        compose.launchApp().use { scenario ->
            // The referral step of onboarding, drawn on its own.
            scenario.onActivity { activity ->
                activity.setContent {
                    val scope = rememberCoroutineScope()
                    ReferralCodeView(OnboardingState(OnboardingData.steps, container().appPrefs, scope, {}))
                }
            }
            // The code is typed in lowercase. The backend row checked below holds it in uppercase.
            compose.onNode(hasSetTextAction()).performTextInput("nosuch1")
            compose.press("Submit")
            compose.waitForText("Code not found")
        }
        // With analytics off (no distinct id) the view sends nothing; the service it calls asks the backend.
        assertFalse(io { ReferralCodeService.redeem("NOSUCH1", "device-1") }.found)
        // The direct redeem call above writes this row even though the code is not found.
        assertEquals("NOSUCH1", serverRows("referral_redemptions").getJSONObject(0).getString("code"))

        paid()
        compose.launchApp().use {
            compose.press("Settings")
            compose.press("Manage Account")
            compose.press("Cancel Subscription")
            compose.press("Too expensive")
            compose.onNode(hasSetTextAction()).performTextInput("Costs a lot")
            compose.press("Submit")
            // The wait stays inside the scenario, so the activity is still alive while the survey
            // is sent.
            waitFor { serverRows("cancellation_surveys").length() == 1 }
        }
        val survey = serverRows("cancellation_surveys").getJSONObject(0)
        // The tapped reason is stored as a snake_case id, and the typed text is stored as
        // feedback.
        assertEquals("too_expensive" to "Costs a lot", survey.getString("reason") to survey.getString("feedback"))
    }
}

/** The backend's address points at a closed port: sign-in fails with the app's message and the app works locally. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class BackendUnreachableTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            LocalServers.useBackend()
            // ServerSocket(0) takes a free port and the use block closes it straight away, so
            // nothing listens there. This is set after useBackend so it replaces the URL that call
            // set.
            System.setProperty("pushclock.supabaseUrl", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        }
    }

    @Test
    fun signInFailsQuietlyAndAlarmsStillWork() {
        withoutFrameworkCredentialService()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.press("Sign In")
            compose.press("Sign in with Google")
            // The longer timeout leaves room for the failed connection attempt before the message
            // appears.
            compose.waitForText("Sign-in failed. Try again.", timeout = 20_000)
        }
        val c = container()
        c.alarmStore.upsert(Alarm(name = "Offline"))
        // Called directly, this must return even with the backend unreachable. io fails the test
        // if it takes over 30 s.
        io { c.backupSyncService.restoreAndSync() }
        val alarmManager = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(android.app.AlarmManager::class.java)
        // The saved alarm must reach the system AlarmManager, which is read through Robolectric's
        // shadow.
        waitFor { shadowOf(alarmManager).scheduledAlarms.isNotEmpty() }
        assertTrue(c.alarmStore.alarms.value.any { it.name == "Offline" })
    }
}
