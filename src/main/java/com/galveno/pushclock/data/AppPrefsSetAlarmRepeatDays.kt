package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

// Stores the alarm repeat days as a CSV string.
internal fun MutablePreferences.setAlarmRepeatDays(csv: String) {
    // Stored as given; the CSV is neither parsed nor checked here.
    this[ALARM_REPEAT_DAYS] = csv
}
