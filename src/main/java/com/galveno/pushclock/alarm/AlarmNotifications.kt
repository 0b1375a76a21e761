/*
 * Builds the ongoing, high-priority notification for a firing alarm, whose tap and full-screen
 * intent both open the given activity intent. Building it first ensures the alarm channel exists,
 * so callers don't need to create the channel beforehand.
 */
package com.galveno.pushclock.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr

/** Notification channel and notification builder for firing alarms. */
object AlarmNotifications {

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left as it is, so changes to the settings below only reach
        // installs where the channel hasn't been created yet.
        if (nm.getNotificationChannel(AlarmConstants.CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            AlarmConstants.CHANNEL_ID,
            tr(context, "Alarms"),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = tr(context, "Firing alarms")
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The channel plays no sound and doesn't vibrate; it is set to bypass Do Not Disturb
            // and to show publicly on the lock screen.
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)
    }

    fun buildAlarmNotification(
        context: Context,
        label: String,
        activityIntent: Intent,
    ): Notification {
        ensureChannel(context)
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the same target,
        // and each build replaces its extras with the latest ones.
        val pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, pendingFlags)
        return NotificationCompat.Builder(context, AlarmConstants.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(label)
            .setContentText(tr(context, "Tap to open"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()
    }
}
