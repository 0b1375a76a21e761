package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores this flag under its own key, separate from REMINDER_ENABLED.
 */
internal fun MutablePreferences.writeRemindersMasterEnabled(enabled: Boolean) {
    this[REMINDERS_MASTER_ENABLED] = enabled
}
