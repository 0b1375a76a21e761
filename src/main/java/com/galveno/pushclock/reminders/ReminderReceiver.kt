/*
 * Handles two broadcast actions, and any other action does nothing. ACTION_FIRE posts an evening
 * or sleep reminder on the spot, then asks the scheduler to plan the next one. ACTION_TRIAL_NUDGE
 * moves to the IO scope under goAsync and checks entitlement before posting. The title and body
 * come from the extras of the broadcast; when they are missing, they become empty strings.
 */
package com.galveno.pushclock.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.permissions.hasNotificationPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The job in the receiver is just to:
 *  1. Grab the precomputed title/body that the scheduler set as extras.
 *  2. Post the notification.
 *  3. Re-schedule the next reminder.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Both extras are read before the action check, so every branch gets the same title and
        // body.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val body = intent.getStringExtra(EXTRA_BODY).orEmpty()

        when (intent.action) {
            ACTION_TRIAL_NUDGE -> {
                // A missing index falls back to 0, which also sets request code 2002 in
                // buildTrialNudge.
                val nudgeIndex = intent.getIntExtra(EXTRA_NUDGE_INDEX, 0)
                // goAsync keeps the broadcast alive past onReceive, and finish runs in the finally
                // block, so the early entitled return and any thrown exception both release it.
                val pending = goAsync()
                scope.launch {
                    try {
                        val app = context.applicationContext as PushClockApplication
                        // Already entitled? Silently drop.
                        if (app.container.appPrefs.entitledSnapshot()) {
                            Log.i(TAG, "Trial nudge #$nudgeIndex dropped — entitled")
                            return@launch
                        }
                        Log.i(TAG, "Trial nudge #$nudgeIndex fired")
                        // Without notification permission, the nudge is dropped. Nothing in this
                        // branch reschedules it.
                        if (hasNotificationPermission(context)) {
                            NotificationManagerCompat.from(context).notify(
                                ReminderNotifications.TRIAL_NUDGE_NOTIFICATION_ID,
                                ReminderNotifications.buildTrialNudge(context, title, body, nudgeIndex),
                            )
                        }
                    } finally {
                        pending.finish()
                    }
                }
            }
            ACTION_FIRE -> {
                // Defaults to an evening reminder when the extra is missing.
                val isSleep = intent.getBooleanExtra(EXTRA_IS_SLEEP, false)
                Log.i(TAG, "Reminder fired: $title (sleep=$isSleep)")

                // When permission is missing, only posting is skipped; the reschedule below still
                // runs.
                if (hasNotificationPermission(context)) {
                    // Separate ids mean a sleep reminder and an evening reminder replace only
                    // earlier ones of their own kind.
                    NotificationManagerCompat.from(context).notify(
                        if (isSleep) ReminderNotifications.SLEEP_NOTIFICATION_ID else ReminderNotifications.NOTIFICATION_ID,
                        ReminderNotifications.build(context, title, body, isSleep),
                    )
                }

                // Always reschedule the next reminder.
                (context.applicationContext as PushClockApplication)
                    .container.reminderScheduler.reschedule()
            }
        }
    }

    companion object {
        const val ACTION_FIRE = "com.galveno.pushclock.reminders.FIRE"
        const val ACTION_TRIAL_NUDGE = "com.galveno.pushclock.reminders.TRIAL_NUDGE"
        const val EXTRA_TITLE = "extra_reminder_title"
        const val EXTRA_BODY = "extra_reminder_body"
        const val EXTRA_IS_SLEEP = "extra_reminder_is_sleep"
        const val EXTRA_NUDGE_INDEX = "extra_nudge_index"

        /**
         * Log tag shared by both branches.
         */
        private const val TAG = "ReminderReceiver"

        // Long-lived scope for the async read inside onReceive().
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
