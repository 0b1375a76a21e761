package com.galveno.pushclock.widget

import android.appwidget.AppWidgetManager
import android.content.Context

/**
 * Re-renders the placed widgets from the shared store and asks the
 * launcher to pin the next-alarm widget.
 */
object WidgetUpdater {

    /** Re-render every placed next-alarm widget from the shared store. */
    fun refreshNextAlarm(context: Context) {
        // A null manager means there is nothing to refresh.
        val manager = AppWidgetManager.getInstance(context) ?: return
        // With none placed, ids is empty and render returns at once.
        val ids = manager.getAppWidgetIds(NextAlarmWidgetProvider.component(context))
        NextAlarmWidgetProvider.render(context, manager, ids)
    }

    /** Re-render every placed streak widget from the shared store. */
    fun refreshStreak(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val ids = manager.getAppWidgetIds(StreakWidgetProvider.component(context))
        StreakWidgetProvider.render(context, manager, ids)
    }

    /** Re-render every placed pushclock widget. */
    fun refreshAll(context: Context) {
        // Order does not matter; each refresh reads its own keys.
        refreshNextAlarm(context)
        refreshStreak(context)
    }

    /** Whether this launcher supports the pin-to-home request (API 26+). */
    fun isPinSupported(context: Context): Boolean =
        AppWidgetManager.getInstance(context)?.isRequestPinAppWidgetSupported == true

    /**
     * Ask the launcher to place the next-alarm widget on the home screen.
     * Returns false when the request is unsupported or fails. The launcher
     * shows the system confirm dialog; there is no result callback.
     */
    fun requestPinNextAlarm(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context) ?: return false
        // A thrown exception counts as failure. True only means the request went to the launcher,
        // not that a widget was placed.
        return runCatching {
            // Null extras and a null callback mean the app never learns whether the user placed
            // the widget.
            manager.requestPinAppWidget(NextAlarmWidgetProvider.component(context), null, null)
        }.getOrDefault(false)
    }
}
