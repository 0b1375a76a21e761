package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Hour and minute are not range-checked; both keys are set together.
 */
internal fun MutablePreferences.writeReminderTime(hour: Int, minute: Int) {
    this[REMINDER_HOUR] = hour
    this[REMINDER_MINUTE] = minute
}
