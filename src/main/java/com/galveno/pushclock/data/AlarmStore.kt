/*
 * Declares a Preferences DataStore named "alarms" as a Context extension, along with the string
 * keys under which alarms, a corrupt-data backup, mission progress and a pending alarm are stored.
 */
package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

private const val RE_RING_DELAY_MS: Long = 300

/**
 * The property delegate keeps one DataStore instance per process for this file name.
 */
internal val Context.alarmDataStore: DataStore<Preferences> by preferencesDataStore(name = "alarms")

internal val ALARMS_KEY: Preferences.Key<String> = stringPreferencesKey("alarms_json")

internal val ALARMS_CORRUPT_BACKUP_KEY: Preferences.Key<String> =
    stringPreferencesKey("alarms_corrupt_backup")

internal val MISSION_PROGRESS_KEY: Preferences.Key<String> =
    stringPreferencesKey("mission_progress_json")

internal val PENDING_ALARM_KEY: Preferences.Key<String> = stringPreferencesKey("pending_alarm_json")
