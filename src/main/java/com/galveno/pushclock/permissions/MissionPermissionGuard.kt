package com.galveno.pushclock.permissions

import android.content.Context
import androidx.datastore.preferences.core.stringSetKey
import androidx.datastore.preferences.preferencesDataStore

/** The guard's own DataStore file. */
private val Context.guardDataStore by preferencesDataStore(name = "mission_permission_guard")

/** Ids of alarms that were switched off automatically for a missing permission. */
private val AUTO_DISABLED_KEY = stringSetKey("permission_auto_disabled_alarms")
