package com.galveno.pushclock.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galveno.pushclock.PushClockApplication

/** After a reboot or a change of time or time zone, re-arms the alarms and the reminders. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val container = (context.applicationContext as PushClockApplication).container
        container.reminderScheduler.reschedule()
        // Keep the receiver alive until every alarm is re-armed.
        val pending = goAsync()
        container.alarmStore.reloadAndReconcile { pending.finish() }
    }
}
