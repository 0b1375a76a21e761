/*
 * Tests squads end to end against the local backend: sign-in from the Social tab, creating a squad
 * and sharing its invite code, previewing and joining with a code, the member and squad limits,
 * wake-ups reaching a squadmate's feed, the leaderboard's two sort orders, leaving a squad and
 * replacing reactions. Helpers sign in test accounts, create squads and upload wake events through
 * the backend RPC. Server rows are then read back to check what each action stored. Each test
 * starts signed out. Several accounts sign in one after another within a test, and the calls
 * through squads() act as whoever signed in last.
 */
package com.galveno.pushclock.squads

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.backend.SupabaseProvider
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.backend.container
import com.galveno.pushclock.backend.io
import com.galveno.pushclock.backend.press
import com.galveno.pushclock.backend.request
import com.galveno.pushclock.backend.serverRows
import com.galveno.pushclock.backend.signInAs
import com.galveno.pushclock.backend.waitFor
import com.galveno.pushclock.backend.withoutFrameworkCredentialService
import com.galveno.pushclock.testing.LocalServers
import com.galveno.pushclock.testing.grantPaidAccess
import com.galveno.pushclock.ui.screens.launchApp
import com.galveno.pushclock.ui.screens.waitForText
import io.github.jan.supabase.auth.auth
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SquadsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            LocalServers.useBackend()
        }
    }

    @Before
    fun signedOut() = runBlocking {
        withoutFrameworkCredentialService()
        container().accountService.signOut()
    }

    private fun squads() = container().squadService

    private fun paid() = runBlocking {
        container().appPrefs.setOnboardingCompleted(true)
        grantPaidAccess()
    }

    /**
     * Access token of the account signed in right now; the !! fails the test if no session exists.
     */
    private fun token() = io { SupabaseProvider.client!!.auth.currentAccessTokenOrNull()!! }

    /** Signs in as [sub] named [name]; with [code], joins that squad. */
    private fun account(sub: String, name: String, code: String? = null): String = signInAs(sub).also {
        io {
            container().profileService.upsertProfile(name, null)
            if (code != null) squads().join(code)
        }
    }

    /** Signs in as [sub] named [name] and creates [squad]; returns its invite code. */
    private fun squadOf(sub: String, name: String, squad: String): String {
        account(sub, name)
        // The squad is created as the account just signed in, which makes that account its
        // creator.
        return io { squads().createInvite(squads().createSquad(squad, "🔥").squadId).code }
    }

    /** A wake-up [daysAgo] days back at [hour]:00 UTC, as another device of the token's user uploads it. */
    private fun wakeUp(token: String, daysAgo: Long, hour: Int, id: String = UUID.randomUUID().toString()): String {
        // The hour is written after a literal 0, so callers pass single-digit hours. For example,
        // hour 6 gives T06:00:00Z, with the resolution 30 seconds later.
        val day = LocalDate.now().minusDays(daysAgo)
        val body = JSONObject().put("p_id", id).put("p_local_date", day.toString()).put("p_tz", "UTC")
            .put("p_scheduled_at", "${day}T0$hour:00:00Z").put("p_resolved_at", "${day}T0$hour:00:30Z")
            .put("p_result", "woke_clean").put("p_backups_fired", 0).put("p_platform", "android")
        // A 200 status means the RPC accepted the event under the token's user.
        assertEquals(200, request("POST", "/rest/v1/rpc/upsert_wake_event", token, body.toString()).first)
        return id
    }

    private fun joinWithCode(code: String) {
        compose.press("Have an invite code?")
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.press("Join Squad")
    }

    @Test
    fun socialTabAsksToSignInThenShowsTheEmptyState() {
        paid()
        // The property is set before launch. Pressing Sign in with Google then leads straight to
        // the signed-in empty state in this test.
        System.setProperty("pushclock.testGoogleSub", "loner")
        compose.launchApp().use {
            compose.press("Social")
            compose.waitForText("Wake up together")
            compose.press("Sign in with Google")
            compose.waitForText("Start a wake squad")
            compose.onNodeWithText("Create a Squad").assertExists()
            compose.press("Have an invite code?")
            compose.waitForText("Enter your invite code")
        }
    }

    @Test
    fun createdSquadShowsItsInviteCodeToCopyAndShare() {
        paid()
        val me = signInAs("creator")
        compose.launchApp().use { scenario ->
            compose.press("Social")
            compose.press("Create a Squad")
            compose.onNodeWithText("Create Squad").assertIsNotEnabled()
            val fields = compose.onAllNodes(hasSetTextAction())
            // 45 characters are typed, but the stored name asserted below has 40, so the name is
            // cut to 40 characters.
            fields[0].performTextInput("A".repeat(45))
            fields[1].performTextInput("Ana")
            compose.press("🚀")
            compose.press("Create Squad")
            compose.waitForText("INVITE CODE")
            val squad = serverRows("squads", "&creator_id=eq.$me").getJSONObject(0)
            assertEquals("A".repeat(40) to "🚀", squad.getString("name") to squad.getString("emoji"))
            // The code shown on screen has to match the invite the service holds for the new
            // squad's id.
            val code = squads().invites.value.getValue(squad.getString("id")).code
            compose.onNodeWithText(code).assertExists()
            compose.press("Copy Code")
            compose.waitForText("Copied")
            val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
            assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
            compose.press("Share Invite")
            // The share action starts a chooser, and the intent being shared is its EXTRA_INTENT;
            // its text must contain both the code and the Play Store link.
            scenario.onActivity {
                val shared = shadowOf(it).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
                assertTrue(code in text && "play.google.com/store/apps/details?id=com.galveno.pushclock" in text)
            }
        }
    }

    @Test
    fun secondAccountPreviewsAndJoinsWithTheCode() {
        // The host creates the squad first. The guest then signs in, so the screen is used by the
        // guest.
        val code = squadOf("host", "Hana", "Early Birds")
        paid()
        val guest = signInAs("guest")
        compose.launchApp().use {
            compose.press("Social")
            // An unknown code shows an error dialog; OK dismisses it before the real code is
            // entered.
            joinWithCode("ZZZZZZZZ")
            compose.waitForText("That code doesn't match any squad. Check it and try again.")
            compose.press("OK")
            joinWithCode(code)
            // Before joining, the preview shows the squad name and its single member, the host.
            compose.waitForText("1 members · wake up together")
            compose.onNodeWithText("Early Birds").assertExists()
            compose.onNode(hasSetTextAction()).performTextInput("Gus")
            compose.press("Join Squad")
            compose.waitForText("You're in Early Birds!")
            compose.press("See the Feed")
            compose.waitForText("LEADERBOARD")
        }
        // Exactly one membership row exists for the guest, with the role member.
        assertEquals(1, serverRows("squad_members", "&user_id=eq.$guest&role=eq.member").length())
    }

    @Test
    fun fullSquadAndFourthSquadAreRefusedWithTheAppsMessages() {
        val code = squadOf("captain", "Cap", "Full House")
        // Created as the captain, who is still signed in at this point.
        val other = io { squads().createInvite(squads().createSquad("Open Door", "⏰").squadId).code }
        (1..7).forEach { account("crew$it", "Crew $it", code) }
        paid()
        account("latecomer", "Lou")
        compose.launchApp().use {
            compose.press("Social")
            joinWithCode(code)
            compose.waitForText("8 members · wake up together")
            compose.press("Join Squad")
            compose.waitForText("This squad is full. Squads cap at 8 members.")
        }
        // As the latecomer, three squads are created, and joining a fourth is refused. The cast
        // fails the test if the join throws nothing or throws another type.
        val error = io {
            repeat(3) { squads().createSquad("Mine $it", "⏰") }
            runCatching { squads().join(other) }.exceptionOrNull() as SquadServiceException
        }
        assertEquals(SquadServiceError.TOO_MANY_SQUADS, error.error)
        assertEquals("You're already in 3 squads, which is the limit. Leave one to join another.", error.message)
    }

    @Test
    fun wakeUpIsUploadedAndReachesTheSquadmatesFeedLiveAndOnPullToRefresh() {
        val code = squadOf("riser", "Rita", "Dawn Patrol")
        val rita = container().accountService.currentUserId.value!!
        // Rita's token is kept so that later requests can act as Rita after Sam signs in.
        val ritaToken = token()
        // Rita's alarm mission finishes (AlarmActivity records it so); the sync service uploads it.
        container().wakeEventRecorder.recordOutcome("alarm-1", "pushups", 20)
        waitFor { serverRows("wake_events", "&user_id=eq.$rita&result=eq.woke_clean").length() == 1 }
        // Sam's phone: another install (its own wake-event outbox), signed into the second account.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("wake_events", 0).edit().clear().commit()
        ApplicationProvider.getApplicationContext<PushClockApplication>().onCreate()
        paid()
        account("sleeper", "Sam", code)
        compose.launchApp().use {
            compose.press("Social")
            compose.waitForText("2 of 8 members · 1 up this morning")
            compose.onNodeWithText("day best streak").assertExists()
            // Only Rita's wake-up from today counts yet, so the streak shows 1.
            compose.onNodeWithText("1").assertExists()
            // Rita's wake-up of yesterday arrives from her other device: the feed updates by itself.
            wakeUp(ritaToken, daysAgo = 1, hour = 6)
            // Yesterday's wake-up raises the streak to 2, which the feed shows without a refresh.
            compose.waitForText("2")
            // Rita leaves (no live change for memberships): pull to refresh shows it.
            request("DELETE", "/rest/v1/squad_members?user_id=eq.$rita", ritaToken)
            // The wait shows that the membership change does not reach the screen by itself: the
            // old header is still shown afterwards.
            Thread.sleep(1_000)
            compose.onNodeWithText("2 of 8 members · 1 up this morning").assertExists()
            // Swiping down on the squad's card reloads it, and the member count drops to 1.
            compose.onNodeWithText("Dawn Patrol").performTouchInput { swipeDown() }
            compose.waitForText("1 of 8 members")
        }
    }

    @Test
    fun aWakeUpAnsweredAfterItsTimeStaysLateWhenTheDaysLaterAlarmIsBookedInBetween() {
        // Epoch millis of 5:00 today in the system time zone. The recorder reads its clock from
        // now, so the test sets the time by reassigning this variable.
        val five = LocalDate.now().atTime(5, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        var now = five
        val recorder = WakeEventRecorder(ApplicationProvider.getApplicationContext(), now = { now })
        val alarms = listOf(Alarm(name = "Early", hour = 6, minute = 0), Alarm(name = "Later", hour = 8, minute = 0))
        recorder.refreshPending(alarms)
        // The 6:00 alarm has rung; a refresh at 6:30 keeps that time, so answering at 6:35 is late.
        now = five + 90 * 60_000L
        recorder.refreshPending(alarms)
        // 5:00 plus 95 minutes is 6:35. The outcome is judged against 6:00, so the record for
        // today's date key ends up WOKE_LATE.
        now = five + 95 * 60_000L
        recorder.recordOutcome(alarms[0].id, "math", null)
        assertEquals(WakeEventResult.WOKE_LATE, recorder.records.value.single { it.localDate == WakeEventRecorder.dateKey(five) }.result)
    }

    @Test
    fun detailLeaderboardSortsByStreakOrWakeTimeInvitesAndLeaves() {
        val code = squadOf("early", "Eve", "Larks")
        // Eve has one wake-up, yesterday at 5:00. Stan has two, yesterday and the day before at
        // 8:00, so Stan has the longer streak and Eve the earlier wake time.
        wakeUp(token(), daysAgo = 1, hour = 5)
        account("steady", "Stan", code)
        val stan = container().accountService.currentUserId.value!!
        wakeUp(token(), daysAgo = 1, hour = 8)
        wakeUp(token(), daysAgo = 2, hour = 8)
        // Stan is the last account signed in, so the app runs as Stan.
        paid()
        compose.launchApp().use {
            compose.press("Social")
            compose.press("Larks")
            compose.waitForText("LEADERBOARD")
            // The top edge of the first node carrying the name; a smaller value means higher on
            // screen.
            fun top(name: String) = compose.onAllNodes(hasText(name)).onFirst().getBoundsInRoot().top
            // The default order puts the longer streak first.
            assertTrue(top("Stan") < top("Eve"))
            compose.press("Wake time")
            // Sorting by wake time puts Eve's 5:00 above Stan's 8:00.
            compose.waitUntil(5_000) { top("Eve") < top("Stan") }
            compose.press("Invite Friends")
            compose.waitForText("Send the code. They enter it in the Social tab.")
            // The share sheet and the header's pill both show the squad's code.
            assertEquals(2, compose.onAllNodes(hasText(code)).fetchSemanticsNodes().size)
            androidx.test.espresso.Espresso.pressBack()
            compose.press("Leave Squad")
            // The second Leave Squad is the confirmation button, the last node carrying that text.
            compose.onAllNodes(hasText("Leave Squad")).onLast().performClick()
            compose.waitForText("Start a wake squad")
        }
        // Leaving removes Stan's membership row on the server.
        assertEquals(0, serverRows("squad_members", "&user_id=eq.$stan").length())
    }

    @Test
    fun setReactionStoresAndReplacesAReaction() {
        val code = squadOf("poster", "Pia", "Reactors")
        // Pia's wake-up for today is the event to react to.
        val event = wakeUp(token(), daysAgo = 0, hour = 6)
        account("fan", "Fay", code)
        // Fay reacts twice to the same event. The server then holds one row for the event,
        // carrying the latest emoji.
        io {
            squads().setReaction(event, "🔥")
            squads().setReaction(event, "😂")
        }
        val rows = serverRows("wake_reactions", "&event_id=eq.$event")
        assertEquals(1 to "😂", rows.length() to rows.getJSONObject(0).getString("emoji"))
    }
}
