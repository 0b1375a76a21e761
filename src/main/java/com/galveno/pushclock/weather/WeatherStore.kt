package com.galveno.pushclock.weather

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** DataStore holding the Weather card's personal data — saved place and live-location flag. */
private val Context.weatherPrefsStore: DataStore<Preferences> by preferencesDataStore(name = "weather_prefs")

/** Whether the Weather card forecasts at the user's current location, or at a fixed [SAVED_PLACE]. */
private val USE_CURRENT_LOCATION = booleanPreferencesKey("weather_use_current_location")

/** The place forecast for a Weather card when [USE_CURRENT_LOCATION] is off. */
private val SAVED_PLACE = stringPreferencesKey("weather_saved_place")
