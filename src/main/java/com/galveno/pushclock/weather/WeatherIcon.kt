package com.galveno.pushclock.weather

/** The symbol a forecast shows; WeatherCard maps each entry to a Material icon. */
enum class WeatherIcon {
    CLEAR_DAY,
    CLEAR_NIGHT,
    PARTLY_CLOUDY,
    CLOUDY,
    FOG,
    DRIZZLE,
    RAIN,
    SNOW,
    THUNDERSTORM,
}
