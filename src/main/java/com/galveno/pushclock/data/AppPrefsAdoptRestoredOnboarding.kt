package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

// Marks onboarding, the welcome sheet and the first alarm as already done.
internal fun MutablePreferences.adoptRestoredOnboarding() {
    // Only sets flags to true; nothing here clears a flag.
    this[ONBOARDING_COMPLETED] = true
    this[HAS_SEEN_WELCOME_SHEET] = true
    this[HAS_CREATED_FIRST_ALARM] = true
}
