package com.galveno.pushclock.weather

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Weather for one place (or your location): current conditions — the current, high and low temperature, the
 * current icon and description — plus a short run of upcoming hours.
 *
 * Use [format] so every temperature shares one rounding and symbol.
 */
data class WeatherSnapshot(
    val placeName: String,
    val temperature: Double,
    val highTemperature: Double,
    val lowTemperature: Double,
    val conditionDescription: String,
    val icon: WeatherIcon,
    /** Upcoming hours. */
    val hourly: List<HourlyForecast>,
    /** Epoch millis this was fetched. */
    val fetchedAtMillis: Long
) {
    /**
     * useFahrenheit reads Locale.getDefault() on every access, so a locale change applies at the
     * next read. format only rounds and adds the symbol; it never converts units. roundToInt sends
     * ties toward positive infinity and throws on NaN, so 72.5 gives "73°", -0.5 gives "0°" and
     * 76.4 gives "76°".
     */
    companion object {
        /** Whether the current locale's region reads temperatures in Fahrenheit (the US) — else Celsius. */
        val useFahrenheit: Boolean get() = Locale.getDefault().country.equals("US", ignoreCase = true)

        /** Rounds [value] to a whole number and appends the degree symbol — the one placement for that rule. */
        fun format(value: Double): String = "${value.roundToInt()}°"

        /** Sample snapshot for previews. */
        val preview = WeatherSnapshot(
            placeName = "Seoul",
            temperature = 76.0,
            highTemperature = 77.0,
            lowTemperature = 72.0,
            conditionDescription = "Partly cloudy",
            icon = WeatherIcon.PARTLY_CLOUDY,
            hourly = listOf(
                HourlyForecast("3PM", WeatherIcon.PARTLY_CLOUDY, 77.0),
                HourlyForecast("4PM", WeatherIcon.PARTLY_CLOUDY, 77.0),
                HourlyForecast("5PM", WeatherIcon.PARTLY_CLOUDY, 78.0),
                HourlyForecast("6PM", WeatherIcon.CLOUDY, 77.0),
                HourlyForecast("7PM", WeatherIcon.RAIN, 76.0),
                HourlyForecast("8PM", WeatherIcon.RAIN, 76.0),
                HourlyForecast("9PM", WeatherIcon.RAIN, 75.0),
                HourlyForecast("10PM", WeatherIcon.RAIN, 75.0)
            ),
            fetchedAtMillis = 0
        )

        /**
         * [preview] with the place name and condition description blanked; the temperatures, icon, hourly rows and
         * fetch time carry over from [preview].
         */
        val placeholder = preview.copy(
            placeName = " ",
            conditionDescription = " "
        )
    }
}
