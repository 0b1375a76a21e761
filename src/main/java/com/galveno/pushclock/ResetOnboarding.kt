package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer

internal suspend fun resetOnboarding(container: AppContainer) {
    container.appPrefs.resetOnboarding()
}
