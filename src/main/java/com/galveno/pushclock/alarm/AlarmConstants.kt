/*
 * Intent actions, extra keys and notification ids shared by AlarmReceiver, AlarmService,
 * AlarmNotifications and AlarmActivity. AlarmActivity writes several of these values as string
 * literals, so a value changed here must be changed there too.
 */
package com.galveno.pushclock.alarm

object AlarmConstants {
    const val ACTION_START = "com.galveno.pushclock.alarm.START"
    const val ACTION_DISMISS = "com.galveno.pushclock.alarm.DISMISS"
    const val ACTION_ALARM_FIRED = "com.galveno.pushclock.alarm.FIRED"
    // Turn alerting off (PAUSE_ALERTING) and back on (RESUME_ALERTING)
    // for any active alarms.
    const val ACTION_PAUSE_ALERTING = "com.galveno.pushclock.alarm.PAUSE_ALERTING"
    const val ACTION_RESUME_ALERTING = "com.galveno.pushclock.alarm.RESUME_ALERTING"
    /**
     * The receiver copies the label, sound, id, haptics and re-ring extras from the fired
     * broadcast onto the AlarmService start intent.
     */
    const val EXTRA_ALARM_LABEL = "extra_alarm_label"
    const val EXTRA_SOUND_RAW = "extra_sound_raw"
    const val EXTRA_ALARM_ID = "extra_alarm_id"
    const val EXTRA_HAPTICS = "extra_haptics"
    const val EXTRA_IS_RERING = "extra_is_rering"
    const val EXTRA_REQUEST_CODE = "extra_request_code"
    const val CHANNEL_ID = "alarm_channel"
    const val NOTIFICATION_ID = 1001
    const val SPIKE_REQUEST_CODE = 1
}
