package com.galveno.pushclock.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.models.Alarm
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Schedules the next 3 evening reminders (3 nights, at the user's chosen hour),
 * sleep reminders and trial nudges with AlarmManager. Each PendingIntent is
 * broadcast to [ReminderReceiver].
 *
 * Also supports a one-shot test fire via [fireNow].
 */
class ReminderScheduler(
    private val context: Context,
    private val appPrefs: AppPrefs,
) {
    private val alarmManager: AlarmManager = context.getSystemService(AlarmManager::class.java)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls. Callers
     * return before any scheduling has run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Recompute and (re)schedule all pending reminders based on current prefs. */
    fun reschedule() {
        scope.launch {
            val settings = appPrefs.reminderSettings()
            // Cancelling first means that turning reminders off, or turning off one kind, also
            // drops alarms already queued from an earlier run.
            clearPending()
            if (!settings.masterEnabled) {
                cancelTrialNudges()
                Log.i(TAG, "Reminders disabled — cleared pending")
                return@launch
            }
            if (settings.alarmRemindersEnabled) {
                scheduleUpcoming(settings.hour, settings.minute)
            }
            if (settings.sleepReminderEnabled) {
                scheduleSleepReminders()
            }
        }
    }

    /**
     * Schedule nudges inviting the user to start their free trial: one hour from now,
     * the next evening and the evening three days out. Skipped when reminders are off.
     */
    fun scheduleTrialNudges() {
        // This runs before the prefs are read, so existing nudges are cleared even when reminders
        // turn out to be silenced.
        cancelTrialNudges()
        scope.launch {
            val settings = appPrefs.reminderSettings()
            if (!settings.masterEnabled) {
                Log.i(TAG, "Trial nudges skipped — reminders silenced")
                return@launch
            }
            val now = System.currentTimeMillis()
            repeat(TRIAL_NUDGE_COUNT) { i ->
                val fireAt = trialNudgeFireDate(i, now)
                if (fireAt > now) {
                    val (title, body) = trialNudgeCopy(i)
                    // set() is inexact, so the system may deliver this later than fireAt.
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        fireAt,
                        nudgePendingIntent(i, title, body),
                    )
                    Log.i(TAG, "Scheduled trial nudge #$i at=$fireAt")
                }
            }
        }
    }

    /** Cancel any pending trial nudges (e.g. the user just started a trial). */
    fun cancelTrialNudges() {
        // The blank copy still matches the scheduled nudges, because extras play no part in
        // PendingIntent matching.
        repeat(TRIAL_NUDGE_COUNT) { i ->
            alarmManager.cancel(nudgePendingIntent(i, "", ""))
        }
        NotificationManagerCompat.from(context).cancel(2002)
    }

    /**
     * Index 0 is relative to now. Other indices are fixed at 19:00 local time on a later day.
     */
    private fun trialNudgeFireDate(index: Int, now: Long): Long = when (index) {
        0 -> now + 60L * 60L * 1000L // 1 hour from now
        1 -> eveningAfter(1, now) // next-day evening
        else -> eveningAfter(3, now) // 3-day evening
    }

    /** 7pm local time, [daysFromNow] calendar days after [now]. */
    private fun eveningAfter(daysFromNow: Int, now: Long): Long {
        // DAY_OF_YEAR addition rolls into the next month or year, so 31 December plus one day
        // gives 1 January at 19:00.
        val c = Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, daysFromNow)
            set(Calendar.HOUR_OF_DAY, 19)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return c.timeInMillis
    }

    private fun trialNudgeCopy(index: Int): Pair<String, String> = when (index) {
        0 -> Pair(
            "Your free trial is waiting",
            "Try PushClock free. Wake up to push-ups, not the snooze button.",
        )
        1 -> Pair(
            "Still hitting snooze?",
            "Start your free trial and actually get up tomorrow.",
        )
        else -> Pair(
            "Give PushClock a free try",
            "Your first week is on us. Tap to get started.",
        )
    }

    private fun nudgePendingIntent(index: Int, title: String, body: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = "com.galveno.pushclock.reminders.TRIAL_NUDGE"
            putExtra("extra_reminder_title", title)
            putExtra("extra_reminder_body", body)
            putExtra("extra_nudge_index", index)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so re-scheduling a
        // slot carries the new copy.
        return PendingIntent.getBroadcast(
            context,
            NUDGE_REQUEST_CODE_BASE + index,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Fire a single reminder right now using tomorrow's first alarm. */
    fun fireNow() {
        scope.launch {
            // Copy references the first alarm of tomorrow.
            val alarms = try {
                val container = (context.applicationContext as PushClockApplication).container
                container.alarmStore.alarms.value
            } catch (_: Throwable) {
                emptyList()
            }
            val firstAlarm = tomorrowFirstAlarm(relativeTo = System.currentTimeMillis(), alarms = alarms)
            val (title, body) = ReminderCopy.copy(context, currentStreak(), firstAlarm)
            val fire = Intent(context, ReminderReceiver::class.java).apply {
                action = "com.galveno.pushclock.reminders.FIRE"
                putExtra("extra_reminder_title", title)
                putExtra("extra_reminder_body", body)
            }
            // This goes straight to ReminderReceiver without AlarmManager, so it fires even when
            // reminders are disabled.
            context.sendBroadcast(fire)
        }
    }

    // ---------- internals ----------

    private fun clearPending() {
        // The blank title and body still match the queued alarms, because PendingIntent matching
        // ignores extras. Only the request code and the intent's action, class and data must
        // agree.
        repeat(SCHEDULE_NIGHTS) { i ->
            alarmManager.cancel(pendingIntent(i, "", ""))
            alarmManager.cancel(sleepPendingIntent(i, "", ""))
        }
    }

    private suspend fun scheduleUpcoming(hour: Int, minute: Int) {
        val now = System.currentTimeMillis()
        val streak = currentStreak()
        // Load real alarms for content-aware copy (generic copy if unavailable).
        val alarms = try {
            val container = (context.applicationContext as PushClockApplication).container
            container.alarmStore.alarms.value
        } catch (_: Throwable) {
            emptyList()
        }
        repeat(SCHEDULE_NIGHTS) { i ->
            val fireAt = fireDate(i, hour, minute, now) ?: return@repeat
            // Offset 0 is today. If the chosen time has already passed, for example 20:00 when it
            // is now 21:00, tonight is skipped and only two reminders are queued.
            if (fireAt <= now) return@repeat
            // Each night's copy references the next morning's first alarm.
            val firstAlarm = tomorrowFirstAlarm(relativeTo = fireAt, alarms = alarms)
            val (title, body) = ReminderCopy.copy(
                context,
                streak,
                firstAlarm,
            )
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireAt, pendingIntent(i, title, body))
            Log.i(TAG, "Scheduled reminder #$i at=$fireAt title=$title")
        }
    }

    /** The completion streak for the copy (read once the completions have loaded); 0 hides the streak line. */
    private suspend fun currentStreak(): Int = try {
        val completionStore = (context.applicationContext as PushClockApplication).container.completionStore
        completionStore.awaitLoaded()
        completionStore.currentStreak()
    } catch (_: Throwable) {
        0
    }

    /**
     * Schedule up to [SCHEDULE_NIGHTS] sleep reminders, one for each of the next days
     * starting tomorrow, [SLEEP_REMINDER_LEAD_MS] before that day's first alarm.
     * Reminders whose time has already passed are skipped.
     */
    private fun scheduleSleepReminders() {
        val now = System.currentTimeMillis()
        val alarms = try {
            val container = (context.applicationContext as PushClockApplication).container
            container.alarmStore.alarms.value
        } catch (_: Throwable) {
            emptyList()
        }

        // Offsets run from 1 to 3. The reminder for tomorrow's alarm therefore usually fires this
        // evening.
        repeat(SCHEDULE_NIGHTS) { i ->
            val dayOffset = i + 1
            val dayStart = startOfDay(now, dayOffset)
            val first = firstAlarmInMorning(dayStart, alarms) ?: return@repeat
            val (firstAlarm, firstAlarmTime) = first
            // For an alarm at 06:30, the lead of 8h 30m gives a sleep reminder at 22:00 the
            // evening before.
            val sleepAt = firstAlarmTime - SLEEP_REMINDER_LEAD_MS
            // If the alarm is less than 8h 30m away, the reminder time has already passed, so that
            // day gets no sleep reminder.
            if (sleepAt <= now) return@repeat

            val (title, body) = ReminderCopy.sleepCopy(context, firstAlarm)
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                sleepAt,
                sleepPendingIntent(i, title, body),
            )
            Log.i(TAG, "Scheduled sleep reminder #$i at=$sleepAt for alarm=${firstAlarm.timeString}")
        }
    }

    /**
     * Find the earliest enabled, non-wake-up-check alarm whose next fire time after
     * [dayStart] falls before the following midnight.
     * Returns the alarm paired with its fire time, or null if none.
     */
    private fun firstAlarmInMorning(dayStart: Long, alarms: List<Alarm>): Pair<Alarm, Long>? {
        val dayEnd = dayStart + 24L * 60L * 60L * 1000L // exclusive: next calendar midnight
        return alarms
            .filter { it.isEnabled && !it.isWakeUpCheck }
            .mapNotNull { alarm ->
                val next = alarm.nextFireTimeMillis(dayStart) ?: return@mapNotNull null
                if (next < dayEnd) {
                    Pair(alarm, next)
                } else null
            }
            .minByOrNull { it.second }
    }

    /** Local midnight of the calendar day [dayOffset] days after the day containing [now]. */
    private fun startOfDay(now: Long, dayOffset: Int): Long =
        Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, dayOffset)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** [hour]:[minute] local time, [dayOffset] calendar days after [now]. */
    private fun fireDate(dayOffset: Int, hour: Int, minute: Int, now: Long): Long? {
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            add(Calendar.DAY_OF_YEAR, dayOffset)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /**
     * Find the alarm that fires first on the calendar day after [relativeTo]:
     * the earliest enabled, non-wake-up-check alarm whose next fire time lies within
     * [startOfTomorrow, startOfDayAfterTomorrow).
     *
     * Returns null if nothing is found (e.g. empty alarm list), so the caller falls
     * back to generic copy.
     */
    private fun tomorrowFirstAlarm(relativeTo: Long, alarms: List<Alarm>): Alarm? {
        val startTomorrow = Calendar.getInstance().apply {
            timeInMillis = relativeTo
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val startDayAfter = startTomorrow + 24L * 60L * 60L * 1000L
        return alarms
            .filter { it.isEnabled && !it.isWakeUpCheck }
            .mapNotNull { alarm ->
                val next = alarm.nextFireTimeMillis(relativeTo) ?: return@mapNotNull null
                // The window is half-open. An alarm exactly at the next midnight counts for the
                // day after, not for tomorrow.
                if (next in startTomorrow until startDayAfter) Pair(alarm, next) else null
            }
            .minByOrNull { it.second }
            ?.first
    }

    private fun pendingIntent(index: Int, title: String, body: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = "com.galveno.pushclock.reminders.FIRE"
            putExtra("extra_reminder_title", title)
            putExtra("extra_reminder_body", body)
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_BASE + index,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun sleepPendingIntent(index: Int, title: String, body: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = "com.galveno.pushclock.reminders.FIRE"
            putExtra("extra_reminder_title", title)
            putExtra("extra_reminder_body", body)
            putExtra("extra_reminder_is_sleep", true)
        }
        return PendingIntent.getBroadcast(
            context,
            SLEEP_REQUEST_CODE_BASE + index,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        private const val SCHEDULE_NIGHTS = 3
        /**
         * Request codes are 7100-7102 for evening reminders, 7200-7202 for nudges and 7300-7302
         * for sleep reminders. SCHEDULE_NIGHTS and TRIAL_NUDGE_COUNT must stay at 100 or below, or
         * the ranges overlap.
         */
        private const val REQUEST_CODE_BASE = 7100
        /** Sleep reminders use a separate request-code base so they don't collide with the evening ones. */
        private const val SLEEP_REQUEST_CODE_BASE = 7300
        /**
         * Nudges use their own request-code base, so cancelling them never touches evening or
         * sleep reminders.
         */
        private const val NUDGE_REQUEST_CODE_BASE = 7200
        private const val TRIAL_NUDGE_COUNT = 3

        /** 8h 30m — sleep reminders fire this long before the first alarm. */
        private const val SLEEP_REMINDER_LEAD_MS = 30_600_000L
        private const val TAG = "ReminderScheduler"
    }
}
