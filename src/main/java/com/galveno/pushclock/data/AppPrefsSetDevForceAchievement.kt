package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

// Developer flag that forces the achievement display.
internal fun MutablePreferences.setDevForceAchievement(value: Boolean) {
    // False is stored explicitly; the key is never removed here.
    this[DEV_FORCE_ACHIEVEMENT] = value
}
