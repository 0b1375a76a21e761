package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites the previous flag; false is kept as a stored value.
 */
internal fun MutablePreferences.writeReminderEnabled(enabled: Boolean) {
    this[REMINDER_ENABLED] = enabled
}
