/*
 * Renders the streak-count widget from the integer that StreakSharedStore keeps. onUpdate and
 * WidgetUpdater.refreshStreak both go through render, which reads the count once. It builds one
 * RemoteViews with the number, an accessibility label and a tap-to-open intent, then pushes it to
 * every given id.
 */
package com.galveno.pushclock.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.R

/**
 * Home-screen widget showing the current streak count. Plain AppWidget
 * (RemoteViews) like [NextAlarmWidgetProvider], without the background art.
 * Tapping opens the app.
 */
class StreakWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        render(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        fun component(context: Context) = ComponentName(context, StreakWidgetProvider::class.java)

        fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // With no placed widgets, this skips the prefs read.
            if (ids.isEmpty()) return
            // Reads 0 until the app has written a value.
            val streak = StreakSharedStore.read(context)
            val views = RemoteViews(context.packageName, R.layout.widget_streak).apply {
                // Clip to the widget's rounded outline.
                setBoolean(R.id.streak_root, "setClipToOutline", true)
                setTextViewText(R.id.streak_count, streak.toString())
                // Reads as the widget name, a colon and the count, e.g. "<name>: 5".
                setContentDescription(
                    R.id.streak_root,
                    "${context.getString(R.string.widget_streak_name)}: $streak",
                )
            }
            views.setOnClickPendingIntent(R.id.streak_root, openApp(context))
            manager.updateAppWidget(ids, views)
        }

        /**
         * This matches NextAlarmWidgetProvider.openApp. Request code 0 and an equal intent mean
         * both widgets get the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes it in place.
         */
        private fun openApp(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            return PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
