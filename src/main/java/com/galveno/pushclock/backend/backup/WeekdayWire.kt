package com.galveno.pushclock.backend.backup

import com.galveno.pushclock.models.Weekday

/** Weekdays travel on the wire as their calendar day-of-week ints. */
object WeekdayWire {
    /**
     * Sorted, so equal sets always give the same list.
     */
    fun toWire(days: Set<Weekday>): List<Int> = days.map { it.calendarValue }.sorted()

    /**
     * Unknown ints are dropped and duplicates collapse.
     */
    fun fromWire(days: List<Int>): Set<Weekday> =
        days.mapNotNull { Weekday.fromCalendar(it) }.toSet()
}
