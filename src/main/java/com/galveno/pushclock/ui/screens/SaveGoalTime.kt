package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.di.AppContainer

/**
 * Hour and minute are passed through unchecked, so callers must supply valid clock values.
 */
private suspend fun saveGoalTime(container: AppContainer, hour: Int, minute: Int) {
        container.appPrefs.setGoalTime(hour, minute)
}
