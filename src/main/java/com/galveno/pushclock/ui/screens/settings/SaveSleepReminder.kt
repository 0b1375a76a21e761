/*
 * Saves the sleep reminder toggle, then reschedules through the container after the save has
 * finished.
 */
package com.galveno.pushclock.ui.screens.settings

import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.di.AppContainer

private suspend fun saveSleepReminder(prefs: AppPrefs, value: Boolean, container: AppContainer) {
    prefs.setSleepReminderEnabled(value)
    reschedule(container)
}
