/*
 * Checks that ReminderScheduler books reminders with AlarmManager according to the preferences and
 * the alarm list, and that tapping each reminder's notification opens MainActivity with the
 * matching extra. scheduled() reads the booked alarms from the AlarmManager shadow and keeps those
 * whose intent has a given action. fireAndTap() sends one of them the way AlarmManager would,
 * waits for the notification and sends that notification's content intent.
 */
package com.galveno.pushclock.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.backend.waitFor
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(AndroidJUnit4::class)
class RemindersTest {
    private val app = ApplicationProvider.getApplicationContext<PushClockApplication>()
    private val container get() = app.container

    /**
     * Notifications are granted before each test, so the receiver can post them.
     */
    @Before
    fun setUp() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Each pair holds a booked alarm and the intent saved in its PendingIntent; only entries whose
     * action matches are kept.
     */
    private fun scheduled(action: String): List<Pair<ShadowAlarmManager.ScheduledAlarm, Intent>> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { it to shadowOf(it.operation).savedIntent }
            .filter { it.second.action == action }

    /**
     * Epoch millis of hour:minute, with seconds and millis set to zero, dayOffset days from today
     * in the default time zone.
     */
    private fun at(dayOffset: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, dayOffset)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** Fires [entry] as AlarmManager would and returns the intent its notification's tap opens. */
    private fun fireAndTap(entry: ShadowAlarmManager.ScheduledAlarm, notificationId: Int): Intent {
        entry.operation!!.send()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.getNotification(notificationId) != null }
        nm.getNotification(notificationId).contentIntent.send()
        // The activity started by the content intent is only recorded after the main looper runs
        // its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun eveningAndSleepRemindersFollowTheirSettingsAndTheirTapsOpenTheApp() {
        runBlocking {
            container.appPrefs.setReminderTime(23, 40)
            container.appPrefs.setSleepReminderEnabled(true)
        }
        container.alarmStore.upsert(Alarm(name = "Work", hour = 7, minute = 0))
        container.reminderScheduler.reschedule()

        val now = System.currentTimeMillis()
        // Expected evening times are 23:40 today and on the next two days, keeping only those
        // still in the future. For example, a run at 23:50 expects only the following two days.
        val evenings = (0..2).map { at(it, 23, 40) }.filter { it > now }.toSet()
        // Sleep reminders sit a fixed amount before the 7:00 alarm on each of the next three days,
        // also kept only if still in the future.
        val sleeps = (1..3).map { at(it, 7, 0) - 30_600_000L }.filter { it > now }.toSet()
        val fire = { scheduled(ReminderReceiver.ACTION_FIRE) }
        waitFor { fire().size == evenings.size + sleeps.size }
        // EXTRA_IS_SLEEP separates the two kinds, since both are booked with ACTION_FIRE.
        val (sleep, evening) = fire().partition { it.second.getBooleanExtra(ReminderReceiver.EXTRA_IS_SLEEP, false) }
        assertEquals(evenings, evening.map { it.first.triggerAtTime }.toSet())
        assertEquals(sleeps, sleep.map { it.first.triggerAtTime }.toSet())

        val eveningTap = fireAndTap(evening.first().first, ReminderNotifications.NOTIFICATION_ID)
        assertEquals(MainActivity::class.java.name, eveningTap.component?.className)
        assertTrue(eveningTap.getBooleanExtra(ReminderNotifications.EXTRA_FROM_EVENING_REMINDER, false))
        val sleepTap = fireAndTap(sleep.first().first, ReminderNotifications.SLEEP_NOTIFICATION_ID)
        assertTrue(sleepTap.getBooleanExtra(ReminderNotifications.EXTRA_FROM_SLEEP_REMINDER, false))

        // Turning the master switch off clears them.
        runBlocking { container.appPrefs.setRemindersMasterEnabled(false) }
        container.reminderScheduler.reschedule()
        waitFor { fire().isEmpty() }
    }

    @Test
    fun trialNudgesForAnOnboardedUserWithoutAccessStopWhenAccessIsGranted() {
        runBlocking {
            container.appPrefs.setRemindersMasterEnabled(true)
            container.appPrefs.setOnboardingCompleted(true)
            container.syncEntitlement(false)
        }
        val nudges = { scheduled(ReminderReceiver.ACTION_TRIAL_NUDGE) }
        // An onboarded user without access gets three trial nudges.
        waitFor { nudges().size == 3 }
        // The earliest nudge is tapped. Its intent carries 0 in EXTRA_FROM_TRIAL_NUDGE, and the -1
        // default would show that the extra was missing.
        val tap = fireAndTap(nudges().minBy { it.first.triggerAtTime }.first, ReminderNotifications.TRIAL_NUDGE_NOTIFICATION_ID)
        assertEquals(0, tap.getIntExtra(ReminderNotifications.EXTRA_FROM_TRIAL_NUDGE, -1))

        runBlocking { container.syncEntitlement(true) }
        // No wait is needed here: the nudges are already cancelled when syncEntitlement(true)
        // returns.
        assertTrue(nudges().isEmpty())
    }
}
