/*
 * Checks whether the app may show full-screen intent notifications and opens the screen where the
 * user can allow it. On API 34 and later the answer comes from NotificationManager, and earlier
 * releases always report true. On those earlier releases the settings opener does nothing.
 */
package com.galveno.pushclock.alarm

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Android 14 以降で必要になった USE_FULL_SCREEN_INTENT の
 * 状態確認と設定画面への導線。
 */
fun canUseFullScreenIntent(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 34) {
        context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    } else {
        true
    }

fun Context.openFullScreenIntentSettings() {
    if (Build.VERSION.SDK_INT < 34) return
    val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
        .setData(Uri.fromParts("package", packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching turns any failure to start the screen, such as no activity handling this action,
    // into false, which triggers the fallback below.
    val opened = runCatching { startActivity(intent) }.isSuccess
    if (!opened) {
        // 専用画面を開けない端末ではアプリ詳細設定へ誘導する
        runCatching {
            // If this fallback also fails, the error is swallowed and the caller gets no signal.
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
