package com.galveno.pushclock.weather

/** One upcoming hour on the Weather card, e.g. ("3PM", RAIN, 76.0). */
data class HourlyForecast(
    val hourLabel: String,
    val icon: WeatherIcon,
    val temperature: Double,
)
