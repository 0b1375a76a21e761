package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any earlier value, so passing false clears the dismissal.
 */
public suspend fun setRecommendedCardDismissedEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[RECOMMENDED_CARD_DISMISSED] = value
}
