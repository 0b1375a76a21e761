package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites the stored flag; false is written, not removed.
 */
internal fun MutablePreferences.writeSleepReminderEnabled(enabled: Boolean) {
    this[SLEEP_REMINDER_ENABLED] = enabled
}
