/*
 * Drives the Stats screen of the running app under Robolectric against a fixed history. seedStats
 * writes five wake-ups relative to today, a 07:00 goal and paid access into the app's stores
 * before MainActivity launches. Each test then opens one Home tile and checks the text, content
 * descriptions or share intent it produces. Every seeded day is placed by counting back from the
 * current date, so the expected counts hold on any run day; the one exception is the freeze count,
 * which depends on the weekday. assertShareSheetWithCard is the shared check that a Share tap
 * ended in a chooser carrying a PNG, and StatsLiveTest reuses the seeding to watch an open sheet
 * update.
 */
package com.galveno.pushclock.ui.screens.stats

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.backend.backup.BackupCompletionsDto
import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.testing.grantPaidAccess
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Days before today -> wake time (hour, minute); goal 07:00. Day 1 is missed (a freeze), 3..10 break the run. */
private val SEEDED = mapOf(14 to (6 to 30), 13 to (6 to 40), 12 to (7 to 40), 11 to (6 to 50), 2 to (6 to 10))
/**
 * Response times exist for days 14 and 13 only, so none falls in the current week, while a
 * month-long range reaches both.
 */
private val RESPONSES = mapOf(14 to 95.0, 13 to 40.0)

/**
 * Local Calendar `back` days before now, at hour:minute, with seconds and millis zeroed. With the
 * defaults it is that day's midnight, so key(back) and the date labels depend only on the day.
 */
private fun dayBack(back: Int, hour: Int = 0, minute: Int = 0): Calendar = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, -back); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}

/**
 * Store map key for a day, as yyyy-MM-dd. Locale.US keeps the digits independent of the device
 * locale, and key(0) is today.
 */
private fun key(back: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dayBack(back).time)

/** Paid user past onboarding, goal 07:00, the seeded days restored into the app's CompletionStore. */
internal fun seedStats(app: PushClockApplication) = runBlocking {
    // Marking onboarding done is what lets launch get past onboarding onto Home.
    app.container.appPrefs.setOnboardingCompleted(true)
    app.container.appPrefs.setGoalTime(7, 0)
    // Completions are epoch seconds as Double (millis / 1000.0), for example day 14 at 06:30
    // local. Every seeded day is dismissed by "math". Install is 15 days back, so install through
    // today spans 16 calendar days.
    app.container.completionStore.mergeSnapshot(
        BackupCompletionsDto(
            completions = SEEDED.entries.associate { (b, t) -> key(b) to dayBack(b, t.first, t.second).timeInMillis / 1000.0 },
            responseTimes = RESPONSES.mapKeys { key(it.key) },
            dismissMethods = SEEDED.keys.associate { key(it) to "math" },
            installDate = dayBack(15).timeInMillis / 1000.0,
        ),
    )
    grantPaidAccess()
    // FileProvider keeps its roots per authority for the process; Robolectric gives each test a new
    // cache folder, which a device never does.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
}

/** The chooser ShareCard started: an ACTION_SEND of a PNG served by the app's FileProvider. */
internal fun assertShareSheetWithCard() {
    // Polls for up to 10 s of wall time. Each pass drains the main looper, then takes the next
    // started activity. An activity that isn't ACTION_CHOOSER is dropped, because
    // nextStartedActivity removes it from the queue.
    val app = ApplicationProvider.getApplicationContext<Application>()
    var started: Intent? = null
    val deadline = System.currentTimeMillis() + 10_000
    while (started == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        started = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }
        if (started == null) Thread.sleep(50)
    }
    // The chooser wraps the actual share intent in EXTRA_INTENT. If no chooser arrived before the
    // deadline, `started!!` fails here.
    val send = started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("image/png", send.type)
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The image must be served through the app's own provider authority, packageName +
    // ".fileprovider".
    assertEquals("${app.packageName}.fileprovider", uri.authority)
    // The provider's cache-path "share_cards" is cacheDir/share_cards.
    val head = File(app.cacheDir, uri.path!!.removePrefix("/")).inputStream().use { it.readNBytes(4) }
    // The first four bytes must open the PNG signature. Masking with 0xFF turns the signed byte
    // -119 back into 0x89 (137) before the comparison.
    assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), head.map { it.toInt() and 0xFF })
}

/**
 * All five tests share the seeded history and the fixed 411x891 dp screen. NATIVE graphics mode
 * makes Robolectric draw real pixels, so the share card is encoded into actual image bytes.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StatsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Read through a getter, so each use fetches the current application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<PushClockApplication>()

    @Before
    fun start() {
        // Seeding finishes before the activity exists, so the first composition already sees the
        // seeded stores.
        seedStats(app)
        ActivityScenario.launch(MainActivity::class.java)
        // Waits up to 15 s for the Home title. The node finders used afterwards don't wait on
        // their own.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Your Stats")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The tile is scrolled into view first because it may sit below the visible part of Home.
     * waitForIdle lets the opened sheet finish composing.
     */
    private fun open(tile: String) {
        compose.onNodeWithText(tile).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun streakViewShowsStreaksFreezesAndShares() {
        open("day streak")
        compose.onNodeWithText("day streak!").assertExists()
        // Days 14 to 11 are four consecutive days with a wake; day 12 counts even though it was
        // late. The current run holds one wake, day 2, so beating 4 needs 5, which is 4 more days.
        compose.onNodeWithText("Longest streak: 4 days").assertExists()
        compose.onNodeWithText("4 more days beat your best.").assertExists()
        // Yesterday was missed while the streak ran: auto-frozen, one of this week's two freezes
        // (yesterday is last week's when today is Sunday).
        val sunday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
        // performScrollTo fails when no node has this text, so it also serves as the assertion.
        compose.onNodeWithText("${if (sunday) 2 else 1} of 2 left this week").performScrollTo()
        compose.onNodeWithContentDescription("Share").performClick()
        assertShareSheetWithCard()
    }

    @Test
    fun achievementsListAllWithStateProgressAndShare() {
        open("3/14 badges")
        // The Home tile and the view's progress pill.
        compose.onAllNodes(hasText("3/14 badges")).assertCountEquals(2)
        // hasScrollToIndexAction matches the lazy badge grid. onNode fails if any other node also
        // matched.
        val grid = compose.onNode(hasScrollToIndexAction())
        Achievement.all.forEach { a ->
            // Unlocked: streak 1 (Early Riser), 5 wakes (First Wake, the 5-wake badge).
            val unlocked = a.id in setOf("early_riser", "wakes_first", "wakes_rookie")
            // A lazy grid composes only nearby items, so each badge is scrolled to before its node
            // is looked up by the "title, " part of its description.
            grid.performScrollToNode(hasContentDescription("${a.title}, ", substring = true))
            compose.onNodeWithContentDescription("${a.title}, ", substring = true)
                .assert(hasContentDescription(if (unlocked) ", Unlocked" else ", Locked", substring = true))
        }
        compose.onNodeWithContentDescription("Share").performClick()
        assertShareSheetWithCard()
    }

    @Test
    fun historyListsEachDayAgainstTheGoal() {
        open("History")
        // Default-locale formats, the same ones the rows use to print dates and times, such as
        // 6:30 AM for day 14.
        val date = SimpleDateFormat("M/d/yy", Locale.getDefault())
        val time = SimpleDateFormat("h:mm a", Locale.getDefault())
        SEEDED.forEach { (back, t) ->
            val at = dayBack(back, t.first, t.second).time
            compose.onNodeWithText(date.format(at)).assertExists()
            compose.onNodeWithText(time.format(at)).assertExists()
        }
        // Four wakes before 07:00 (days 14, 13, 11 and 2) and one after it (day 12 at 07:40).
        assertEquals(4, compose.onAllNodes(hasContentDescription("Goal met")).fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodes(hasContentDescription("Goal missed")).fetchSemanticsNodes().size)
    }

    @Test
    fun totalWakesTabsBarsHeatmapAndShare() {
        open("Total")
        compose.onNodeWithText("Month").performClick()
        // Five 7-day windows ending today: the second newest holds days 13, 12 and 11 (two on time).
        val label = SimpleDateFormat("d MMM", Locale.getDefault()).format(dayBack(13).time)
        // Taps 40 dp above the label's top edge at its horizontal centre, which puts the tap on
        // that window's bar rather than on the label.
        compose.onNodeWithText(label).performTouchInput { click(Offset(centerX, -40.dp.toPx())) }
        compose.onNodeWithText("3 wakes · 2 on-time", substring = true).assertExists()
        // 16 days since install, 4 on time.
        compose.onNodeWithText("4 on-time / 16").assertExists()
        compose.onNodeWithText("Year").performClick()
        compose.onNodeWithText("THIS YEAR").assertExists()
        compose.onNodeWithContentDescription("Share").performClick()
        assertShareSheetWithCard()
    }

    @Test
    fun averageSheetsShowDataOrTheEmptyState() {
        open("Avg. Wake Time")
        compose.onNodeWithText("THIS WEEK AVERAGE").assertExists()
        compose.onNodeWithText("No wake-ups logged yet", substring = true).assertDoesNotExist()
        // Closes the sheet so the next tile on Home can be reached.
        compose.onNodeWithContentDescription("Close").performClick()
        open("Avg. Response")
        // Response times exist only two weeks back: this week is empty, the month is not.
        compose.onNodeWithText("No response times logged yet", substring = true).assertExists()
        // Widening to the month brings in days 14 and 13.
        compose.onNodeWithText("Month").performClick()
        compose.onNodeWithText("No response times logged yet", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Fastest: ", substring = true).assertExists()
    }
}

/** A fresh JVM (surefire forks per class) where today is not yet recorded. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StatsLiveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun recordingACompletionUpdatesAnOpenSheet() {
        val app = ApplicationProvider.getApplicationContext<PushClockApplication>()
        seedStats(app)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Your Stats")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Total").performScrollTo().performClick()
        compose.onNodeWithText("Week").performClick()
        // This week 1 wake (day 2) against 3 the week before.
        compose.onNodeWithText("-2").assertExists()
        // Records a completion for now, which raises this week to 2 and moves the difference to
        // -1.
        app.container.completionStore.recordCompletion("math", responseSeconds = 30.0)
        // The sheet updates from the store without being reopened, within the 10 s allowed here.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("-1")).fetchSemanticsNodes().isNotEmpty() }
        // The new completion is stored under today's day key.
        assertTrue(app.container.completionStore.completions.value.containsKey(key(0)))
    }
}
