package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the raw alarms and completions JSON from an imported backup.
 */
internal val Context.backupPassthroughStore: DataStore<Preferences> by preferencesDataStore(name = "backup_passthrough")
internal val REMOTE_ALARMS = stringPreferencesKey("remote_alarms_json")
internal val REMOTE_COMPLETIONS = stringPreferencesKey("remote_completions_json")

/**
 * JsonNull's content is the literal text "null", so this returns a Kotlin null instead and a JSON
 * null is never read as that word.
 */
internal fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content
