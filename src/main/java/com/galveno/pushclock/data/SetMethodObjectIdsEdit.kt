package com.galveno.pushclock.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

public suspend fun setMethodObjectIdsEdit(
    preferences: MutablePreferences,
    methodId: String,
    ids: List<String>?
) {
    val key = stringPreferencesKey("method_object_ids_$methodId")
    // Null stores the same empty string as an empty list; ["a","b"] becomes "a,b".
    preferences[key] = (ids ?: emptyList()).joinToString(",")
}
