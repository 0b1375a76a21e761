package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

internal val Context.completionDataStore: DataStore<Preferences> by preferencesDataStore(name = "completions")
/**
 * Each key below holds a whole collection encoded as one JSON string.
 */
internal val COMPLETIONS_KEY = stringPreferencesKey("completions_json")
internal val DISMISS_METHODS_KEY = stringPreferencesKey("dismiss_methods_json")
internal val RESPONSE_TIMES_KEY = stringPreferencesKey("response_times_json")
/**
 * The install time is stored as text, so readers must parse it to seconds.
 */
internal val INSTALL_DATE_KEY = stringPreferencesKey("app_install_epoch_seconds")
internal val FIRST_WAKEUP_TRACKED_KEY = booleanPreferencesKey("first_wakeup_tracked")
