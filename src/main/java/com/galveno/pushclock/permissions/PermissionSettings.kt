package com.galveno.pushclock.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.galveno.pushclock.alarm.openFullScreenIntentSettings as openFullScreenIntentSettingsOf

/** Whether [permission] (a manifest permission name) is granted to this app. */
fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * POST_NOTIFICATIONS on API 33 and later; below that there is no runtime permission, so the
 * app-level notification switch decides.
 */
fun hasNotificationPermission(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 33) hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    else NotificationManagerCompat.from(context).areNotificationsEnabled()

/**
 * Opens this app's system settings page so the user can grant a permission. This is the final
 * fallback for the other settings launchers, and it adds no fallback of its own.
 * FLAG_ACTIVITY_NEW_TASK lets this start even when context is not an Activity.
 */
fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Open a deep settings screen, falling back to app settings if unavailable. */
private fun startSettings(context: Context, action: String, data: Uri? = null) {
    runCatching {
        context.startActivity(Intent(action).apply { data?.let { setData(it) } }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { openAppSettings(context) }
}

/**
 * On API levels without this settings action, the launch fails and the app details screen opens
 * instead.
 */
fun openExactAlarmSettings(context: Context) =
    startSettings(context, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.fromParts("package", context.packageName, null))

/** This app's notification settings, falling back to the app details screen. */
fun openAppNotificationSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { openAppSettings(context) }
}

/** The full-screen-intent settings screen (API 34+), as a plain function over the alarm package's extension. */
fun openFullScreenIntentSettings(context: Context) = context.openFullScreenIntentSettingsOf()
