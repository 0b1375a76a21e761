package com.galveno.pushclock.weather

import kotlinx.serialization.Serializable

/** A place the Weather card forecasts for: its display name and coordinates. */
@Serializable
data class WeatherPlace(
    val name: String,
    val latitude: Double,
    val longitude: Double,
) {
    companion object {
        /** The place shown until the user picks one or turns on their location. */
        val newYorkCity = WeatherPlace("New York", 40.7128, -74.0060)
    }
}
