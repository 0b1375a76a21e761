/*
 * Checks that the completion store merges a mission finished before loading with history written
 * straight into its DataStore. It also checks the streak with a freeze, the day statuses, the
 * average response time, a single achievement unlock, AppPrefs values read back through a new
 * container, and that the mission catalogue and quiz word banks are complete. day and key build
 * dates relative to today, so the fixtures never depend on the calendar date. A new AppContainer
 * over the same app stands for a restarted process.
 */
package com.galveno.pushclock.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethodCategory
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.QuizLanguage
import com.galveno.pushclock.models.QuizWordBankLoader
import com.galveno.pushclock.models.Weekday
import com.galveno.pushclock.backend.waitFor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoresTest {
    private val app = ApplicationProvider.getApplicationContext<PushClockApplication>()

    /**
     * Today shifted by offset days, at 07:00:00 local time. Milliseconds keep the current value.
     */
    private fun day(offset: Int): Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, offset)
        set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }

    /**
     * Locale.US keeps the digits ASCII, so the key matches the store's yyyy-MM-dd keys. For
     * example, key(-3) is the date three days ago.
     */
    private fun key(offset: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(offset).time)

    @Test
    fun completionAfterSavedHistoryCountsTheStreakWithFreezesAndUnlocksOnce() {
        // Saved history: installed 8 days ago, wakes on days -7..-4 and -2..-1, day -3 missed.
        val days = listOf(-7, -6, -5, -4, -2, -1)
        runBlocking {
            // The app's own store writes the install date on its first load: let it finish first.
            app.container.completionStore.awaitLoaded()
            // Clears the store, then writes the history directly, replacing whatever the first
            // load wrote.
            app.completionDataStore.edit {
                it.clear()
                // Timestamps are stored in seconds as Doubles, keyed by date.
                it[COMPLETIONS_KEY] = Json.encodeToString(days.associate { d -> key(d) to day(d).timeInMillis / 1000.0 })
                // One response time of 20 s yesterday. With today's 40 s, the expected average is
                // (20 + 40) / 2 = 30.
                it[RESPONSE_TIMES_KEY] = Json.encodeToString(mapOf(key(-1) to 20.0))
                // The install date is stored as text in seconds, eight days before today.
                it[INSTALL_DATE_KEY] = (day(-8).timeInMillis / 1000.0).toString()
            }
        }
        // A restarted app records a finished mission before its store has loaded.
        val container = AppContainer(app)
        // recordCompletion is called right away, before this store has loaded.
        val store = container.completionStore
        store.recordCompletion("math", responseSeconds = 40.0)
        // The saved history is written after the unlock is handed on.
        fun saved() = runBlocking { app.completionDataStore.data.first()[COMPLETIONS_KEY] }
            ?.let { Json.decodeFromString<Map<String, Double>>(it).keys }
        // Seven keys means the six saved days plus today. This shows the new completion was merged
        // with the loaded history instead of replacing it.
        waitFor { saved()?.size == 7 }

        // Days −7 to −1, with −3 frozen, plus today make seven.
        assertEquals("the freeze bridges day -3", 7, store.currentStreak())
        assertEquals(DayStatus.FROZEN, store.status(day(-3).time))
        // Day −8 is the install day with no wake, and it is reported as PENDING.
        assertEquals(DayStatus.PENDING, store.status(day(-8).time))
        assertEquals(DayStatus.COMPLETED, store.weekStatuses()[Weekday.fromCalendar(day(0)[Calendar.DAY_OF_WEEK])])
        assertEquals(30.0, store.averageResponseSeconds()!!, 0.001)
        // Exactly one unlock is queued: consume hands it over once, then returns null.
        assertEquals("early_bird", container.achievementUnlockManager.consume()?.id)
        assertNull(container.achievementUnlockManager.consume())

        // A second finish the same day changes nothing; the saved history holds all seven days.
        store.recordCompletion("math")
        // Gives any write caused by the repeated finish time to land before the checks.
        Thread.sleep(200)
        assertEquals(7, store.totalWakes())
        assertNull(container.achievementUnlockManager.consume())
        // days + 0 adds today to the six saved offsets.
        assertEquals((days + 0).map(::key).toSet(), saved())
    }

    @Test
    fun preferencesReadBackWhatWasWritten() {
        val prefs = AppPrefs(app)
        runBlocking {
            prefs.setAppearance("dark")
            prefs.setLanguage("ja")
            prefs.setGoalTime(6, 15)
            prefs.setReminderTime(22, 30)
            prefs.setSleepReminderEnabled(true)
            prefs.setReminderEnabled(false)
            prefs.setOnboardingCompleted(true)
            prefs.setEntitled(true)

            // A new container reads the same stored preferences, so these checks see persisted
            // values rather than in-memory state.
            val reread = AppContainer(app).appPrefs
            assertEquals("dark", reread.appearance.first())
            assertEquals("ja", reread.language.first())
            assertEquals(6 to 15, reread.goalTimeIfSet())
            assertEquals(ReminderSettings(masterEnabled = true, alarmRemindersEnabled = false, hour = 22, minute = 30, sleepReminderEnabled = true), reread.reminderSettings())
            assertTrue(reread.onboardingCompleted.first())
            assertTrue(reread.entitled.first() && reread.entitledSnapshot())

            // The reset is made through the second instance and read through the first, because
            // both read the same store.
            reread.resetOnboarding()
            assertEquals(false, prefs.onboardingCompleted.first())
        }
    }

    @Test
    fun missionCatalogueListsAll27MethodsAndTheQuizWordBanksLoad() {
        val all = DismissMethods.all
        assertEquals(27, all.size)
        // Every id appears only once.
        assertEquals(27, all.map { it.id }.toSet().size)
        all.forEach { m ->
            assertTrue(m.id, m.label.isNotBlank() && m.description.isNotBlank())
            assertNotEquals(m.id, "Complete your mission", m.gateActionTitle)
            // Every method has its own icon unless it is system-only.
            assertTrue(m.id, m.id in DismissMethods.systemOnlyIds || m.customIcon != null)
            m.customIcon?.let { assertTrue(m.id, app.resources.getResourceEntryName(it).startsWith("mission_icon_")) }
            assertTrue(m.id, !m.requiresRepGoal || m.defaultRepGoal > 0)
            assertTrue(m.id, tr(app, m.label).isNotBlank())
        }
        val listed = DismissMethodCategory.entries.flatMap { DismissMethods.byCategory(it) }.map { it.id }
        // The ids listed by category must equal all ids minus the system-only ones.
        assertEquals(all.map { it.id }.toSet() - DismissMethods.systemOnlyIds, listed.toSet())

        val spanish = QuizWordBankLoader.load(app, QuizLanguage.SPANISH)
        val japanese = QuizWordBankLoader.load(app, QuizLanguage.JAPANESE)
        // More than eight entries in each bank shows the bank files loaded, not the built-in
        // fallback.
        assertTrue("bank files, not the built-in fallback", spanish.size > 8 && japanese.size > 8)
        // The first Japanese term must contain a code point above U+3000, where CJK text lies.
        assertTrue(japanese.first().term.any { it.code > 0x3000 })
    }
}
