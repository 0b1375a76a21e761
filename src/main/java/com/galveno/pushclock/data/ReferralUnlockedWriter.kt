package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes false explicitly instead of removing the key.
 */
internal fun MutablePreferences.writeReferralUnlocked(unlocked: Boolean) {
    this[REFERRAL_UNLOCKED] = unlocked
}
