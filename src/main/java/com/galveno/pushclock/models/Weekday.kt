package com.galveno.pushclock.models

import java.text.DateFormatSymbols
import java.util.Calendar
import kotlinx.serialization.Serializable

/**
 * A day of the week, mirroring `Calendar.SUNDAY` ... `Calendar.SATURDAY`
 * (1..7). Names are locale-aware via [java.text.DateFormatSymbols].
 */
@Serializable
enum class Weekday(val calendarValue: Int) {
    /**
     * calendarValue indexes the DateFormatSymbols name arrays directly; those arrays are 1-based,
     * with slot 0 unused.
     */
    SUNDAY(Calendar.SUNDAY),
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY);

    /** Short, locale-aware label, e.g. "Mon". */
    val shortName: String
        get() = DateFormatSymbols.getInstance().shortWeekdays[calendarValue]

    /** Full, locale-aware name, e.g. "Monday". */
    val fullName: String
        get() = DateFormatSymbols.getInstance().weekdays[calendarValue]

    /** First letter of the short name. */
    val initial: String
        get() = shortName.take(1)

    companion object {
        // Returns null for any value outside Calendar.SUNDAY..Calendar.SATURDAY (1..7).
        fun fromCalendar(value: Int): Weekday? = entries.firstOrNull { it.calendarValue == value }

        /** Days ordered starting on Sunday. */
        val sundayFirst: List<Weekday> = listOf(
            SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
        )
    }
}
