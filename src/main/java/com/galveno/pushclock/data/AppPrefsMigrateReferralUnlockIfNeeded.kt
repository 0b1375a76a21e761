package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

// One-time migration: grants the referral unlock for the FOUNDER and CREATOR1
// codes, then records that the migration has run.
internal fun MutablePreferences.migrateReferralUnlockIfNeeded() {
    // The done flag is set even without a match, so this runs only once.
    if (this[DID_MIGRATE_REFERRAL_UNLOCK] != true) {
        val existingCode = this[REFERRAL_CODE]
        // A null code matches neither and grants nothing.
        if (existingCode == "FOUNDER" || existingCode == "CREATOR1") {
            this[REFERRAL_UNLOCKED] = true
        }
        this[DID_MIGRATE_REFERRAL_UNLOCK] = true
    }
}
