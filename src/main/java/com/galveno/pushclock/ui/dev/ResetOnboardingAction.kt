/*
 * Suspending action that resets onboarding through the given preferences when invoked.
 */
package com.galveno.pushclock.ui.dev

import com.galveno.pushclock.data.AppPrefs

internal class ResetOnboardingAction(
    private val prefs: AppPrefs,
) {
    suspend operator fun invoke() {
        prefs.resetOnboarding()
    }
}
