/*
 * Pairs a day's start time in milliseconds with one double value.
 */
package com.galveno.pushclock.ui.screens.stats

data class DayValue(
    val dayStartMillis: Long,
    val value: Double,
)
