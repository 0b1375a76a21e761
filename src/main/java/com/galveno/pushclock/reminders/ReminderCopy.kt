package com.galveno.pushclock.reminders

import android.content.Context
import com.galveno.pushclock.R
import com.galveno.pushclock.models.Alarm

/**
 * Templated reminder copy.
 */
object ReminderCopy {

    /**
     * Returns (title, body) for an evening reminder.
     *
     * @param streak current streak length (days) — 0 hides the streak line.
     * @param tomorrowAlarm the alarm for tomorrow, or null.
     */
    fun copy(
        context: Context,
        streak: Int,
        tomorrowAlarm: Alarm?,
    ): Pair<String, String> {
        // The empty fallback never reaches the copy, because only the branches where hasAlarm is
        // true format alarmTime.
        val alarmTime = tomorrowAlarm?.timeString ?: ""
        // A negative streak is treated like 0, so the streak line is hidden.
        val hasStreak = streak > 0
        val hasAlarm = tomorrowAlarm != null

        // Covers all four streak/alarm combinations, one title/body pair each.
        return when {
            hasStreak && hasAlarm -> context.getString(R.string.rem_day_streak, streak) to context.getString(R.string.rem_wind_down_now_up_at, alarmTime)
            // With no alarm, the streak count goes in the body and the title carries the at-risk
            // warning.
            hasStreak && !hasAlarm -> context.getString(R.string.rem_streak_at_risk) to context.getString(R.string.rem_no_alarm_day_ends, streak)
            !hasStreak && hasAlarm -> context.getString(R.string.rem_alarm_set_for, alarmTime) to context.getString(R.string.rem_start_winding_down_so_you_wake_up_on_tim)
            else -> context.getString(R.string.rem_no_alarm_for_tomorrow) to context.getString(R.string.rem_set_one_wind_down_and_wake_up_ready_for)
        }
    }

    /** Returns (title, body) for a sleep-hygiene reminder. */
    fun sleepCopy(context: Context, alarm: Alarm): Pair<String, String> =
        context.getString(R.string.rem_time_to_wind_down) to context.getString(R.string.rem_wind_down_full_8_hours, alarm.timeString)
}
