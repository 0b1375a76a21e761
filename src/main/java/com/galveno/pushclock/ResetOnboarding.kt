package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer

internal suspend fun resetPremiumLocalState(container: AppContainer) {
    container.appPrefs.resetOnboarding()
    // The lapse is handled: the next lapse check starts from no known access.
    container.appPrefs.setLastKnownEntitled(false)
}
