package com.galveno.pushclock.models

import java.util.Calendar

/**
 * Compares year and day-of-year, each in that calendar's own time zone, not instants.
 */
private fun Calendar.isSameDay(other: Calendar): Boolean =
    get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
        get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
