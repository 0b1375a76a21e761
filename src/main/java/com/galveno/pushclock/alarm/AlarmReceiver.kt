/*
 * Turns a fired alarm broadcast into a foreground start of AlarmService, carrying the label,
 * sound, id, haptics and re-ring extras across. When the broadcast names an alarm, the alarm
 * store's handleFire also runs, and goAsync keeps the broadcast open until handleFire's callback
 * finishes it.
 */
package com.galveno.pushclock.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.i18n.tr

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing label falls back to the translated "Alarm"; haptics default to on and re-ring
        // defaults to off.
        val label = intent.getStringExtra(AlarmConstants.EXTRA_ALARM_LABEL)
            ?: tr(context, "Alarm")
        val alarmId = intent.getStringExtra(AlarmConstants.EXTRA_ALARM_ID)
        val soundRaw = intent.getStringExtra(AlarmConstants.EXTRA_SOUND_RAW)
        val haptics = intent.getBooleanExtra(AlarmConstants.EXTRA_HAPTICS, true)
        val isRering = intent.getBooleanExtra(AlarmConstants.EXTRA_IS_RERING, false)
        Log.i("AlarmReceiver", "Alarm fired: label=$label id=$alarmId rering=$isRering")

        val serviceIntent = Intent(context, AlarmService::class.java).apply {
            action = AlarmConstants.ACTION_START
            putExtra(AlarmConstants.EXTRA_ALARM_LABEL, label)
            putExtra(AlarmConstants.EXTRA_SOUND_RAW, soundRaw)
            putExtra(AlarmConstants.EXTRA_ALARM_ID, alarmId)
            putExtra(AlarmConstants.EXTRA_HAPTICS, haptics)
            putExtra(AlarmConstants.EXTRA_IS_RERING, isRering)
        }
        // The service starts before any store handling, whether or not the broadcast carries an
        // alarm id.
        ContextCompat.startForegroundService(context, serviceIntent)

        if (alarmId != null) {
            val container = (context.applicationContext as PushClockApplication).container
            // Keep the receiver alive until the store has handled the fire.
            val pending = goAsync()
            container.alarmStore.handleFire(alarmId) { pending.finish() }
        }
    }
}
