/*
 * Builds the reminder notifications and registers the one channel they all share. Both builders
 * call ensureChannel before NotificationCompat uses CHANNEL_ID, then wrap a tap intent to
 * MainActivity that carries an extra naming where the tap came from. Evening and sleep reminders
 * differ only in request code and extra key, while trial nudges get a request code per index and
 * an int extra. ReminderReceiver posts these notifications under the ids declared here.
 */
package com.galveno.pushclock.reminders

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr

/**
 * Notification builder + channel registration for reminders.
 */
object ReminderNotifications {

    const val CHANNEL_ID = "reminder_channel"
    const val NOTIFICATION_ID = 2001

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Returning early means the name, importance and description below apply only when the
        // channel is first created; editing them later does not change an existing channel.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.tr("Reminders"),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.tr("Evening wind-down and streak reminders")
            },
        )
    }

    /**
     * isSleep picks both the PendingIntent request code and the boolean extra key, so evening and
     * sleep taps can be told apart in MainActivity.
     */
    fun build(
        context: Context,
        title: String,
        body: String,
        isSleep: Boolean = false,
    ): Notification {
        ensureChannel(context)
        // The request codes differ (0 against SLEEP_NOTIFICATION_ID) because intents that differ
        // only in extras would match, and FLAG_UPDATE_CURRENT would then overwrite one reminder's
        // extra with the other's.
        val openApp = PendingIntent.getActivity(
            context,
            if (isSleep) SLEEP_NOTIFICATION_ID else 0,
            Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed because the caller may be a receiver context rather than an
                // activity; CLEAR_TOP reuses a MainActivity already on the stack.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(if (isSleep) EXTRA_FROM_SLEEP_REMINDER else EXTRA_FROM_EVENING_REMINDER, true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
    }

    const val EXTRA_FROM_EVENING_REMINDER = "from_evening_reminder"
    const val EXTRA_FROM_SLEEP_REMINDER = "from_sleep_reminder"
    /**
     * Used both as the posted notification id and as the sleep PendingIntent request code, so
     * evening (2001) and sleep notifications can show side by side.
     */
    const val SLEEP_NOTIFICATION_ID = 2003

    /** Trial nudge. Re-uses the same notification id so a re-fire
     *  replaces the previous one rather than stacking. */
    const val TRIAL_NUDGE_NOTIFICATION_ID = 2002
    /**
     * Holds the nudge index as an int, unlike the boolean extras above, so the tap destination
     * knows which nudge was opened.
     */
    const val EXTRA_FROM_TRIAL_NUDGE = "from_trial_nudge_index"

    fun buildTrialNudge(
        context: Context,
        title: String,
        body: String,
        index: Int,
    ): Notification {
        // Re-use the reminder channel — no need for another registration; the
        // distinction is at notification-tap destination, not the channel.
        ensureChannel(context)
        // The request code is 2002 plus index, so index 3 gives 2005 and each nudge keeps its own
        // extra value.
        val openApp = PendingIntent.getActivity(
            context,
            // Distinct request code per nudge so PendingIntents don't collide.
            TRIAL_NUDGE_NOTIFICATION_ID + index,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_FROM_TRIAL_NUDGE, index)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Same builder setup as build, except that no reminder category is set.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
    }
}
