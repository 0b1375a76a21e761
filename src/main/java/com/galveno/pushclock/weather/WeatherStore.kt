/*
 * Keeps one in-memory weather snapshot, loading and error flags, and the user's location settings
 * as state flows for observers. On creation it reads the saved place and live-location flag from
 * the preferences store, then triggers a refresh that is skipped while the snapshot is under
 * fifteen minutes old. A refresh resolves a place, either the saved one or the device location
 * named through the geocoder, and asks OpenMeteoService for a snapshot. Changing the location
 * setting or the place writes preferences first, then clears the snapshot and cancels any running
 * fetch before starting a new one.
 */
package com.galveno.pushclock.weather

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.edit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume

/** DataStore holding the Weather card's personal data — saved place and live-location flag. */
private val Context.weatherPrefsStore: DataStore<Preferences> by preferencesDataStore(name = "weather_prefs")

/** Whether the Weather card forecasts at the user's current location, or at a fixed [SAVED_PLACE]. */
private val USE_CURRENT_LOCATION = booleanPreferencesKey("weather_use_current_location")

/** The place forecast for a Weather card when [USE_CURRENT_LOCATION] is off. */
private val SAVED_PLACE = stringPreferencesKey("weather_saved_place")

class WeatherStore(private val appContext: Context) {

    // Ignoring unknown keys lets a stored place that carries extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }
    // With a SupervisorJob, a failing child coroutine does not cancel the scope, so later
    // refreshes can still launch.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Read and replaced only inside the synchronized refresh and invalidate.
    private var inFlight: Job? = null
    // Fifteen minutes: 15 × 60 × 1000 = 900,000 ms.
    private val cacheLifetimeMillis = 15 * 60 * 1000L

    private val _snapshot = MutableStateFlow<WeatherSnapshot?>(null)
    val snapshot = _snapshot.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _hasError = MutableStateFlow(false)
    val hasError = _hasError.asStateFlow()

    private val _useCurrentLocation = MutableStateFlow(false)
    val useCurrentLocation = _useCurrentLocation.asStateFlow()

    // Used until the stored place loads, and kept if the stored value fails to decode.
    private val _savedPlace = MutableStateFlow(WeatherPlace.newYorkCity)
    val savedPlace = _savedPlace.asStateFlow()

    init {
        // Load saved settings once.
        scope.launch {
            val prefs = appContext.weatherPrefsStore.data.first()
            _useCurrentLocation.value = prefs[USE_CURRENT_LOCATION] ?: false
            prefs[SAVED_PLACE]?.let {
                runCatching { json.decodeFromString<WeatherPlace>(it) }
                    .getOrNull()?.let { place -> _savedPlace.value = place }
            }
            // Initial cache-aware refresh.
            refreshIfNeeded()
        }
    }

    val hasLocationPermission: Boolean
        get() = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    fun setUseCurrentLocation(value: Boolean) {
        // An unchanged value costs no preferences write and no refetch.
        if (_useCurrentLocation.value == value) return
        _useCurrentLocation.value = value
        scope.launch {
            appContext.weatherPrefsStore.edit { it[USE_CURRENT_LOCATION] = value }
            invalidate()
            refresh()
        }
    }

    fun selectPlace(place: WeatherPlace) {
        // The flows change at once, so observers see the choice before the disk write finishes.
        _useCurrentLocation.value = false
        _savedPlace.value = place
        scope.launch {
            appContext.weatherPrefsStore.edit {
                it[USE_CURRENT_LOCATION] = false
                it[SAVED_PLACE] = json.encodeToString(place)
            }
            invalidate()
            refresh()
        }
    }

    fun refreshIfNeeded() {
        val current = _snapshot.value
        // For example, a snapshot fetched 800,000 ms ago is younger than 900,000 ms, so nothing
        // happens. A null snapshot always refreshes.
        if (current != null &&
            System.currentTimeMillis() - current.fetchedAtMillis < cacheLifetimeMillis
        ) return
        refresh()
    }

    @Synchronized
    fun refresh() {
        // A call made while a fetch is running is dropped, not queued.
        if (inFlight?.isActive == true) return
        inFlight = scope.launch { performRefresh() }
    }

    @Synchronized
    private fun invalidate() {
        _snapshot.value = null
        // Nulling the job after cancelling it lets the refresh that follows launch a fresh fetch
        // instead of returning early.
        inFlight?.cancel()
        inFlight = null
    }

    private suspend fun performRefresh() {
        _isLoading.value = true
        try {
            val place = resolvePlace()
            val next = OpenMeteoService.fetchSnapshot(place)
            if (next != null) {
                _snapshot.value = next
                _hasError.value = false
            } else {
                // Error is flagged only when there is nothing to show. A failed refetch keeps the
                // older snapshot and clears no flag.
                _hasError.value = _snapshot.value == null
            }
        } finally {
            // In a finally block, the loading flag also clears when the job is cancelled or
            // throws.
            _isLoading.value = false
        }
    }

    private suspend fun resolvePlace(): WeatherPlace {
        // The saved place is used when live location is off, permission is missing, or no fix is
        // available.
        if (!_useCurrentLocation.value || !hasLocationPermission) return _savedPlace.value
        val location = currentLocation() ?: return _savedPlace.value
        return placeFor(location)
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(): Location? = withContext(Dispatchers.IO) {
        if (!hasLocationPermission) return@withContext null
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return@withContext null

        val providers = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
        // This keeps the newest last-known fix across enabled providers. A provider that throws
        // contributes nothing.
        val cached = providers.mapNotNull { provider ->
            runCatching {
                if (manager.isProviderEnabled(provider)) manager.getLastKnownLocation(provider)
                else null
            }.getOrNull()
        }.maxByOrNull { it.time }

        // A cached fix is accepted when it is under ten minutes old (600,000 ms).
        if (cached != null && System.currentTimeMillis() - cached.time < 10 * 60 * 1000L) {
            return@withContext cached
        }

        // Only network or GPS is asked for a new fix. With neither enabled, the old cached fix or
        // null is returned.
        val provider = when {
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                LocationManager.NETWORK_PROVIDER
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                LocationManager.GPS_PROVIDER
            else -> return@withContext cached
        }

        runCatching {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                // Cancelling the coroutine also cancels the platform location request.
                cont.invokeOnCancellation { signal.cancel() }
                manager.getCurrentLocation(
                    provider, signal, appContext.mainExecutor,
                ) { location -> cont.resume(location) }
            }
        }.getOrNull() ?: cached
    }

    private suspend fun placeFor(location: Location): WeatherPlace = withContext(Dispatchers.IO) {
        // Used when no geocoder exists, the lookup fails, or it yields a blank name.
        val fallback = WeatherPlace("My Location", location.latitude, location.longitude)
        if (!Geocoder.isPresent()) return@withContext fallback
        val name = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(appContext, Locale.getDefault())
                .getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()
                ?.let { it.locality ?: it.subAdminArea ?: it.adminArea }
        }.getOrNull()
        if (name.isNullOrBlank()) fallback
        else WeatherPlace(name, location.latitude, location.longitude)
    }

    private companion object {
        const val TAG = "WeatherStore"
    }
}
