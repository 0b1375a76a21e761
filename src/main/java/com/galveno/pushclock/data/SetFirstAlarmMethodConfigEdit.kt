package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences

private class SetFirstAlarmMethodConfigEdit(
    private val methodId: String,
    private val repGoal: Int,
    private val objectIds: String,
    private val quizLanguage: String,
    private val mathDifficulty: String,
    private val randomPool: String,
) : suspend (MutablePreferences) -> Unit {
    /**
     * All six values go into one DataStore edit, so they commit together or not at all.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        // Uses the shared dismiss method key, not a FIRST_ALARM one.
        preferences[DISMISS_METHOD_ID] = methodId
        preferences[FIRST_ALARM_REP_GOAL] = repGoal
        preferences[FIRST_ALARM_OBJECT_IDS] = objectIds
        preferences[FIRST_ALARM_QUIZ_LANGUAGE] = quizLanguage
        preferences[FIRST_ALARM_MATH_DIFFICULTY] = mathDifficulty
        preferences[FIRST_ALARM_RANDOM_POOL] = randomPool
    }
}
