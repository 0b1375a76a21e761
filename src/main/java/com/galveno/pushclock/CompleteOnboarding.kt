package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer

/**
 * Marks the user entitled first, then marks onboarding as completed.
 */
internal suspend fun completeOnboarding(container: AppContainer) {
    container.appPrefs.setEntitled(true)
    container.appPrefs.setOnboardingCompleted(true)
}
