/*
 * Saves the reminder hour and minute, then reschedules through the container once the save has
 * finished.
 */
package com.galveno.pushclock.ui.screens.settings

import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.di.AppContainer

private suspend fun saveReminderTime(prefs: AppPrefs, hour: Int, minute: Int, container: AppContainer) {
    prefs.setReminderTime(hour, minute)
    reschedule(container)
}
