package com.galveno.pushclock.appblock

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * Property delegate yielding a single DataStore instance for the "app_block" file.
 */
internal val Context.appBlockStore by preferencesDataStore(name = "app_block")

/**
 * Key names are the stored identifiers. Renaming one orphans its saved value.
 */
private val BLOCKED_PACKAGES = stringSetPreferencesKey("blocked_packages")
private val BLOCKING_ENABLED = booleanPreferencesKey("blocking_enabled")
private val BLOCK_START_HOUR = intPreferencesKey("block_start_hour")
private val BLOCK_START_MINUTE = intPreferencesKey("block_start_minute")
private val LAST_DISMISSAL_AT = longPreferencesKey("last_dismissal_at")
