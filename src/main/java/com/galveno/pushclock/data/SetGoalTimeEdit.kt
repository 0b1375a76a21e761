package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetGoalTimeEdit(
    private val hour: Int,
    private val minute: Int,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Hour and minute commit in one edit; neither is range-checked here.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[GOAL_HOUR] = hour
        preferences[GOAL_MINUTE] = minute
    }
}
