package com.galveno.pushclock

import com.galveno.pushclock.billing.SuperwallManager
import com.galveno.pushclock.di.AppContainer
import kotlinx.coroutines.flow.first

/**
 * Marks the user entitled first, but only when a real purchase (Superwall Active) or an unlocked
 * referral grants it, then marks onboarding as completed. An unpaid user then reaches the
 * subscription gate.
 */
internal suspend fun completeOnboarding(container: AppContainer) {
    if (SuperwallManager.isActive.first() || container.appPrefs.referralUnlocked.first()) {
        container.appPrefs.setEntitled(true)
    }
    container.appPrefs.setOnboardingCompleted(true)
}
