/*
 * Saves the reminder toggle, then reschedules through the container; the save finishes before
 * rescheduling starts.
 */
package com.galveno.pushclock.ui.screens.settings

import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.di.AppContainer

private suspend fun saveReminder(prefs: AppPrefs, value: Boolean, container: AppContainer) {
    prefs.setReminderEnabled(value)
    reschedule(container)
}
