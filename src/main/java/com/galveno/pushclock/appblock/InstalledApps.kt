package com.galveno.pushclock.appblock

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enumerate user-launchable apps (those with a MAIN/LAUNCHER activity),
 * excluding this app, sorted case-insensitively by label. Apps whose info
 * can't be read are skipped; an unreadable icon becomes null.
 */
suspend fun loadLaunchableApps(context: Context): List<InstalledApp> = withContext(Dispatchers.IO) {
    // PackageManager queries block, so this runs on Dispatchers.IO.
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // A package can have several launcher activities, so names are de-duplicated.
    pm.queryIntentActivities(intent, 0)
        .asSequence()
        .map { it.activityInfo.packageName }
        .distinct()
        .filter { it != context.packageName }
        .mapNotNull { pkg ->
            runCatching {
                // Throws if the package vanished after the query. The outer runCatching then drops
                // that app.
                val info = pm.getApplicationInfo(pkg, 0)
                val label = pm.getApplicationLabel(info).toString()
                val icon = runCatching {
                    // The drawable is rendered to a fixed 96x96 bitmap.
                    pm.getApplicationIcon(info).toBitmap(96, 96).asImageBitmap()
                }.getOrNull()
                InstalledApp(pkg, label, icon)
            }.getOrNull()
        }
        .sortedBy { it.label.lowercase() }
        .toList()
}
