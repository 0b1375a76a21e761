/*
 * Renders the next-alarm home-screen widget. The system's onUpdate and the app's refresh calls
 * share one render path, which builds a single RemoteViews and applies it to every given widget
 * id. That view combines the stored occurrence list with the chosen background art. It shows
 * either an empty state or the day, time and mission of the next alarm, and a tap anywhere opens
 * the main activity.
 */
package com.galveno.pushclock.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethods
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NextAlarmWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Delegating here means system-triggered updates and WidgetUpdater refreshes produce
        // identical views.
        render(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        /**
         * Used with AppWidgetManager.getAppWidgetIds to find the placed instances of this
         * provider.
         */
        fun component(context: Context) = ComponentName(context, NextAlarmWidgetProvider::class.java)

        fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // With no placed widgets, this skips the prefs reads and view building.
            if (ids.isEmpty()) return
            manager.updateAppWidget(ids, buildViews(context))
        }

        private fun buildViews(context: Context): RemoteViews {
            val now = System.currentTimeMillis()
            // Takes the first entry in stored list order whose time is strictly after now; it does
            // not sort. An empty, unreadable or fully past list gives null and the empty state.
            val occurrence = NextAlarmSharedStore.read(context)
                .firstOrNull { it.fireTimeMillis > now }
            val background = WidgetBackgroundStore.read(context)
            val views = RemoteViews(context.packageName, R.layout.widget_next_alarm).apply {
                // Clip the sky to the widget's rounded outline.
                setBoolean(R.id.next_alarm_root, "setClipToOutline", true)
                setImageViewResource(R.id.next_alarm_sky, background.art)
            }

            // Each branch sets the visibility of all three groups, so neither state relies on the
            // layout's default visibility.
            if (occurrence == null) {
                views.setViewVisibility(R.id.next_alarm_head, View.GONE)
                views.setViewVisibility(R.id.next_alarm_mission, View.GONE)
                views.setViewVisibility(R.id.next_alarm_empty, View.VISIBLE)
                views.setContentDescription(R.id.next_alarm_root, tr(context, "No alarm set"))
            } else {
                val fire = Date(occurrence.fireTimeMillis)
                // Uses the default locale's short style, e.g. 7:30 AM or 07:30.
                val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(fire)
                val day = dayLabel(context, occurrence.fireTimeMillis, now)
                views.setViewVisibility(R.id.next_alarm_empty, View.GONE)
                views.setViewVisibility(R.id.next_alarm_head, View.VISIBLE)
                views.setViewVisibility(R.id.next_alarm_mission, View.VISIBLE)
                views.setTextViewText(R.id.next_alarm_day, day)
                views.setTextViewText(R.id.next_alarm_time, time)
                // A null missionId falls back to the bell icon.
                views.setImageViewResource(
                    R.id.next_alarm_mission_icon,
                    missionIcon(occurrence.missionId),
                )
                views.setTextViewText(R.id.next_alarm_mission_label, occurrence.missionLabel)
                // Screen readers hear, for example, "Tomorrow 07:30," followed by the mission
                // label.
                views.setContentDescription(
                    R.id.next_alarm_root,
                    "$day $time, ${occurrence.missionLabel}",
                )
            }

            // Set after both branches, so the root is tappable in the empty state too.
            views.setOnClickPendingIntent(R.id.next_alarm_root, openApp(context))
            return views
        }

        /** The icon of the alarm's dismissal mission, or a bell when there is none. */
        private fun missionIcon(missionId: String?): Int =
            missionId?.let { DismissMethods.byId(it).customIcon } ?: R.drawable.widget_ic_bell

        /**
         * Compares calendar days in the default time zone rather than 24-hour spans. If now is
         * 23:50 and the alarm is at 00:10, the label is "Tomorrow". Anything later gets the full
         * weekday name, e.g. "Friday".
         */
        private fun dayLabel(context: Context, fireTimeMillis: Long, now: Long): String {
            val fire = Calendar.getInstance().apply { timeInMillis = fireTimeMillis }
            val today = Calendar.getInstance().apply { timeInMillis = now }
            // The clone keeps today unchanged. Adding to DAY_OF_YEAR rolls Dec 31 into Jan 1 of
            // the next year.
            val tomorrow = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
            return when {
                fire.isSameDay(today) -> tr(context, "Today")
                fire.isSameDay(tomorrow) -> tr(context, "Tomorrow")
                else -> SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(fireTimeMillis))
            }
        }

        /**
         * NEW_TASK is needed because the start comes from outside an activity. CLEAR_TOP reuses an
         * existing MainActivity instance. FLAG_IMMUTABLE is required on API 31 and up.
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

        /**
         * The year check stops the same day-of-year in different years from matching.
         */
        private fun Calendar.isSameDay(other: Calendar): Boolean =
            get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
                get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
    }
}
