/*
 * Fetches forecasts and place searches from the public Open-Meteo APIs and turns their JSON into
 * WeatherSnapshot and WeatherPlace values. Both public calls build a query URL from a base looked
 * up at call time, run getJson on the IO dispatcher, and pick fields out of the parsed tree. Any
 * exception along the way, from a non-200 status to a missing key, ends as a null result. Each
 * weather code is mapped twice: to an icon, which also depends on day or night, and to a text
 * description.
 */
package com.galveno.pushclock.weather

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The Open-Meteo forecast and geocoding APIs (no key needed). Both servers can be pointed at one
 * other address with the system property [BASE_URL_PROPERTY] (read on every call), which runs and
 * tests set to a local replacement such as http://127.0.0.1:8089.
 */
object OpenMeteoService {
    /**
     * Redirects both hosts at once, since forecastBase and geocodingBase each read it before
     * falling back to their defaults.
     */
    const val BASE_URL_PROPERTY = "pushclock.weather.baseUrl"

    private const val HOURS_SHOWN = 8

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Functions, not vals, so a property set after the object loads still applies to the next
     * call.
     */
    private fun forecastBase() = System.getProperty(BASE_URL_PROPERTY) ?: "https://api.open-meteo.com"
    private fun geocodingBase() = System.getProperty(BASE_URL_PROPERTY) ?: "https://geocoding-api.open-meteo.com"

    /** Current conditions, today's high/low and the next hours at [place]; null on any failure. */
    suspend fun fetchSnapshot(place: WeatherPlace): WeatherSnapshot? = withContext(Dispatchers.IO) {
        // Network errors and missing or mistyped fields alike are caught here and become null
        // through getOrNull.
        runCatching {
            // Read on each call, so temperatures arrive already in this unit and are never
            // converted afterwards.
            val unit = if (WeatherSnapshot.useFahrenheit) "fahrenheit" else "celsius"
            val root = getJson(
                "${forecastBase()}/v1/forecast?latitude=${place.latitude}&longitude=${place.longitude}" +
                    "&current=temperature_2m,weather_code,is_day" +
                    "&hourly=temperature_2m,weather_code,is_day" +
                    "&daily=temperature_2m_max,temperature_2m_min" +
                    "&temperature_unit=$unit&timezone=auto&forecast_days=2"
            )
            val current = root.getValue("current").jsonObject
            val hourly = root.getValue("hourly").jsonObject
            val daily = root.getValue("daily").jsonObject
            val code = current.getValue("weather_code").jsonPrimitive.int
            val isDay = current.getValue("is_day").jsonPrimitive.int == 1
            // Times are local to the place ("2024-05-01T15:00"), so the next hours are those after
            // the current reading's hour.
            val now = LocalDateTime.parse(current.getValue("time").jsonPrimitive.content)
            val times = hourly.getValue("time").jsonArray.map { LocalDateTime.parse(it.jsonPrimitive.content) }
            // The hourly arrays are read in parallel by index, so each must be at least as long as
            // time; a shorter one throws and the fetch returns null.
            val temps = hourly.getValue("temperature_2m").jsonArray
            val codes = hourly.getValue("weather_code").jsonArray
            val days = hourly.getValue("is_day").jsonArray
            val labelFormat = DateTimeFormatter.ofPattern("ha", Locale.getDefault())
            // Only hours strictly after now are kept. With the reading at 15:00, the 15:00 entry
            // is skipped and 16:00 to 23:00 are kept, labelled like "4PM" in an English locale.
            // Two forecast days give up to 48 entries, so fewer than eight remain only late on the
            // second day.
            val next = times.indices.filter { times[it].isAfter(now) }.take(HOURS_SHOWN).map { i ->
                HourlyForecast(
                    times[i].format(labelFormat),
                    iconFor(codes[i].jsonPrimitive.int, days[i].jsonPrimitive.int == 1),
                    temps[i].jsonPrimitive.double,
                )
            }
            // Index 0 of the daily arrays is today in the place's own time zone, as timezone=auto
            // requests.
            WeatherSnapshot(
                placeName = place.name,
                temperature = current.getValue("temperature_2m").jsonPrimitive.double,
                highTemperature = daily.getValue("temperature_2m_max").jsonArray[0].jsonPrimitive.double,
                lowTemperature = daily.getValue("temperature_2m_min").jsonArray[0].jsonPrimitive.double,
                conditionDescription = descriptionFor(code),
                icon = iconFor(code, isDay),
                hourly = next,
                fetchedAtMillis = System.currentTimeMillis(),
            )
        }.getOrNull()
    }

    /** Places whose name matches [query]; empty when none match, null on failure. */
    suspend fun searchPlaces(query: String): List<WeatherPlace>? = withContext(Dispatchers.IO) {
        // Null means a failed request or parse, so callers can tell a failure apart from an empty
        // match list.
        runCatching {
            // The name is form-encoded, e.g. "New York" becomes "New+York", and up to ten results
            // are requested.
            val root = getJson(
                "${geocodingBase()}/v1/search?name=${URLEncoder.encode(query, "UTF-8")}" +
                    "&count=10&language=${Locale.getDefault().language}&format=json"
            )
            // The API leaves "results" out when nothing matches.
            (root["results"] as? JsonArray).orEmpty().map {
                // A result missing its name, latitude or longitude throws, so the whole search
                // becomes null rather than that entry being skipped.
                val result = it.jsonObject
                WeatherPlace(
                    result.getValue("name").jsonPrimitive.content,
                    result.getValue("latitude").jsonPrimitive.double,
                    result.getValue("longitude").jsonPrimitive.double,
                )
            }
        }.getOrNull()
    }

    private fun getJson(url: String): JsonObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Reading responseCode sends the request; any status other than 200 throws
            // IllegalStateException naming the code.
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return json.parseToJsonElement(body).jsonObject
        } finally {
            // Runs both on success and on every throw.
            connection.disconnect()
        }
    }

    /** WMO weather interpretation codes, as Open-Meteo reports them. */
    private fun iconFor(code: Int, isDay: Boolean): WeatherIcon = when (code) {
        // Codes 0 and 1 share the clear icon, split by day and night; 3 and any unlisted code
        // become CLOUDY.
        0, 1 -> if (isDay) WeatherIcon.CLEAR_DAY else WeatherIcon.CLEAR_NIGHT
        2 -> WeatherIcon.PARTLY_CLOUDY
        45, 48 -> WeatherIcon.FOG
        in 51..57 -> WeatherIcon.DRIZZLE
        in 61..67, in 80..82 -> WeatherIcon.RAIN
        in 71..77, 85, 86 -> WeatherIcon.SNOW
        in 95..99 -> WeatherIcon.THUNDERSTORM
        else -> WeatherIcon.CLOUDY
    }

    /**
     * Finer than iconFor: 0 and 1 read differently, 3 reads Overcast, and showers are told apart
     * from steady rain and snow even though they share those icons.
     */
    private fun descriptionFor(code: Int): String = when (code) {
        0 -> "Clear sky"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        in 51..57 -> "Drizzle"
        in 61..67 -> "Rain"
        in 71..77 -> "Snow"
        in 80..82 -> "Rain showers"
        85, 86 -> "Snow showers"
        in 95..99 -> "Thunderstorm"
        else -> "Cloudy"
    }
}
