package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Replaces any earlier code; an empty string is stored as is.
 */
internal fun MutablePreferences.writeReferralCode(code: String) {
    this[REFERRAL_CODE] = code
}
