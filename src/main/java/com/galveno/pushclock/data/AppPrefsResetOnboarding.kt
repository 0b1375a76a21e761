package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

// Clears the onboarding completion and entitlement flags.
internal fun MutablePreferences.resetOnboarding() {
    // Welcome-sheet and first-alarm flags are left as they are.
    this[ONBOARDING_COMPLETED] = false
    this[ENTITLED] = false
}
