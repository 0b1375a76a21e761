/*
 * Saves the master reminders switch, then reschedules through the container after the save has
 * completed.
 */
package com.galveno.pushclock.ui.screens.settings

import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.di.AppContainer

private suspend fun saveRemindersMaster(prefs: AppPrefs, value: Boolean, container: AppContainer) {
    prefs.setRemindersMasterEnabled(value)
    reschedule(container)
}
