/*
 * Passes the fixed constructor index to the dev onboarding start-index preference each time it is
 * invoked.
 */
package com.galveno.pushclock.ui.dev

import com.galveno.pushclock.data.AppPrefs

internal class SetOnboardingStartIndexAction(
    private val prefs: AppPrefs,
    private val index: Int,
) {
    suspend operator fun invoke() {
        prefs.setDevOnboardingStartIndex(index)
    }
}
