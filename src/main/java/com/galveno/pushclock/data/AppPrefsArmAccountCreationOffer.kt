package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

// Records that the account creation offer was made and leaves it pending.
internal fun MutablePreferences.armAccountCreationOffer() {
    // Repeated calls are harmless: both flags simply stay true.
    this[HAS_OFFERED_ACCOUNT_CREATION] = true
    this[PENDING_ACCOUNT_CREATION] = true
}
