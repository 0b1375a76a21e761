package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores false rather than deleting the key, so the flag stays present.
 */
private class SetDevShowJointConfidenceEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[DEV_SHOW_JOINT_CONFIDENCE] = value
    }
}
