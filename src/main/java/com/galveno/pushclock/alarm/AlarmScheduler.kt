package com.galveno.pushclock.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galveno.pushclock.MainActivity

/**
 * Schedules + cancels alarms via `AlarmManager.setAlarmClock`, so the system treats
 * them as user alarms and shows them in its UI. The fire intent is a broadcast to
 * [AlarmReceiver] that carries the alarm's label, id, sound and haptics settings.
 */
class AlarmScheduler(private val context: Context) {

    private val alarmManager =
        context.getSystemService(AlarmManager::class.java)

    /**
     * Callers check this before scheduling, because from Android 12 on, setAlarmClock needs the
     * exact-alarm permission.
     */
    fun canScheduleExact(): Boolean = alarmManager.canScheduleExactAlarms()

    fun schedule(
        triggerAtMillis: Long,
        requestCode: Int,
        label: String,
        alarmId: String? = null,
        soundRaw: String? = null,
        haptics: Boolean = true,
        isReRing: Boolean = false,
    ) {
        // The "alarm clock" cue shown in system UI (status bar / lock screen).
        // Tapping it opens the app, not the alarm screen, whose Dismiss would silence a ringing alarm.
        val showIntent = PendingIntent.getActivity(
            context,
            requestCode,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The trigger time shown in the system UI is the same one the broadcast fires at. The
        // cue's activity intent carries no extras.
        val info = AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent)
        alarmManager.setAlarmClock(
            info,
            firePendingIntent(requestCode, label, alarmId, soundRaw, haptics, isReRing),
        )
        Log.i(TAG, "Scheduled alarm req=$requestCode at=$triggerAtMillis label=$label id=$alarmId rering=$isReRing")
    }

    fun cancel(requestCode: Int, label: String) {
        // The placeholder extras do not matter here. AlarmManager matches a PendingIntent by
        // request code, action and component, not by extras.
        alarmManager.cancel(firePendingIntent(requestCode, label, null, null, true, false))
        Log.i(TAG, "Cancelled alarm req=$requestCode")
    }

    private fun firePendingIntent(
        requestCode: Int,
        label: String,
        alarmId: String?,
        soundRaw: String?,
        haptics: Boolean,
        isReRing: Boolean,
    ): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = "com.galveno.pushclock.alarm.FIRED"
            putExtra("extra_alarm_label", label)
            putExtra("extra_request_code", requestCode)
            putExtra("extra_alarm_id", alarmId)
            putExtra("extra_sound_raw", soundRaw)
            putExtra("extra_haptics", haptics)
            putExtra("extra_is_rering", isReRing)
        }
        // The request code identifies the alarm. Scheduling again with the same code replaces the
        // earlier alarm, and FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private companion object {
        const val TAG = "AlarmScheduler"
    }
}
