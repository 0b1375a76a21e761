/*
 * Pairs a local date with seconds slept; hours divides by 3600, so 27000 gives 7.5.
 */
package com.galveno.pushclock.health

import java.time.LocalDate

data class SleepDay(
    val date: LocalDate,
    val durationSeconds: Long,
) {
    val hours: Double get() = durationSeconds / 3600.0
}
