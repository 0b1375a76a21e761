package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanKey

import kotlin.jvm.internal.Ref

// Reports through firstTime whether this milestone was not claimed before,
// then marks it as claimed.
internal fun MutablePreferences.claimReviewRequestForStreak(
    milestone: Int,
    firstTime: Ref.BooleanRef,
) {
    // One key per milestone: 7 gives has_requested_review_at_streak_7.
    val key = booleanKey("has_requested_review_at_streak_$milestone")
    // An unset key reads as null, so the first call reports true.
    firstTime.element = this[key] != true
    this[key] = true
}
