/*
 * Holds reminder switches plus one time stored as separate hour and minute values.
 */
package com.galveno.pushclock.data

data class ReminderSettings(
    val masterEnabled: Boolean,
    val alarmRemindersEnabled: Boolean,
    val hour: Int,
    val minute: Int,
    val sleepReminderEnabled: Boolean
)
