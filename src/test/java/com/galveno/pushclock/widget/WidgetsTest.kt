/*
 * Robolectric tests that create home-screen widgets through the shadow AppWidgetManager, change
 * the app's stores and check what the widgets show. Changes to the stores reach the widgets off
 * the main thread, so most checks poll with waitFor instead of asserting once. The check made
 * right after WidgetUpdater.refreshNextAlarm and the streak widget's starting value are asserted
 * at once without polling.
 */
package com.galveno.pushclock.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.R
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.MissionConfig
import com.galveno.pushclock.backend.waitFor
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetsTest {
    /**
     * The application object is cast to PushClockApplication, so the tests expect that class as
     * the app; container is read anew on each use.
     */
    private val app = ApplicationProvider.getApplicationContext<PushClockApplication>()
    private val container get() = app.container
    /**
     * getViewFor on this shadow returns the views last applied to a widget, so every text() call
     * sees the latest update.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    private fun text(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id).text.toString()

    @Test
    fun nextAlarmWidgetShowsTheNextAlarmFollowsChangesAndTheChosenBackground() {
        val widget = widgets.createWidget(NextAlarmWidgetProvider::class.java, R.layout.widget_next_alarm)
        val alarm = Alarm(name = "Early", hour = 5, minute = 10, missions = listOf(MissionConfig(dismissMethodId = "math")))
        container.alarmStore.upsert(alarm)

        // The expected text uses the default locale's short time format of the next firing
        // instant; the !! fails the test if an enabled alarm has no next fire time.
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(alarm.nextFireTimeMillis()!!))
        // Updates are applied off the main thread here: wait for the whole view, not its first field.
        waitFor { text(widget, R.id.next_alarm_time) == time && text(widget, R.id.next_alarm_mission_label) == "Math problems" }

        // Disabling the only alarm in the store should switch the widget to its empty view.
        container.alarmStore.setEnabled(alarm.id, false)
        waitFor { widgets.getViewFor(widget).findViewById<View>(R.id.next_alarm_empty).visibility == View.VISIBLE }

        // Two alarms at one time both take the first places of the widget's list.
        val tied = Alarm(name = "Tied", hour = 6, minute = 30, missions = listOf(MissionConfig(dismissMethodId = "math")))
        container.alarmStore.upsert(tied)
        container.alarmStore.upsert(Alarm(name = "Second", hour = 6, minute = 30))
        val first = tied.nextFireTimeMillis()!!
        // Both new alarms fire at the same instant, so the first two shared entries must have
        // equal times; the test expects the alarm with no missions to be labelled "Push-ups".
        waitFor { NextAlarmSharedStore.read(app).take(2).map { it.fireTimeMillis to it.missionLabel } == listOf(first to "Math problems", first to "Push-ups") }

        // The settings sheet's background choice.
        WidgetBackgroundStore.write(app, WidgetBackgroundOption.NIGHT)
        // The view is read right after this call without waitFor, so the test relies on the
        // refresh having applied the background by the time it returns.
        WidgetUpdater.refreshNextAlarm(app)
        val sky = widgets.getViewFor(widget).findViewById<ImageView>(R.id.next_alarm_sky)
        // Robolectric's createdFromResId gives the resource the ImageView's drawable was loaded
        // from.
        assertEquals(R.drawable.sky_background_night, shadowOf(sky.drawable).createdFromResId)
    }

    @Test
    fun streakWidgetShowsTheStreakAndUpdatesOnACompletion() {
        val widget = widgets.createWidget(StreakWidgetProvider::class.java, R.layout.widget_streak)
        // A fresh widget with no recorded completions shows "0" at once, with no wait.
        assertEquals("0", text(widget, R.id.streak_count))
        // One completion of the "math" method should raise the streak to 1.
        container.completionStore.recordCompletion("math")
        waitFor { text(widget, R.id.streak_count) == "1" }
    }
}
