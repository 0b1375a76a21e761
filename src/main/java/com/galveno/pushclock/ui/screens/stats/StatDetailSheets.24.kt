package com.galveno.pushclock.ui.screens.stats

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Shared formatters for bucket keys and labels.
private val wakeDayKeyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
/**
 * Keys use Locale.US so their digits and layout stay the same on every device; lookups in the
 * responses map depend on this.
 */
private val wakeMonthKeyFmt = SimpleDateFormat("yyyy-MM", Locale.US)
/**
 * Label formatters follow the device locale. EEEEE and LLLLL give one-letter weekday and
 * standalone month names.
 */
private val wakeWeekdayInitialFmt = SimpleDateFormat("EEEEE", Locale.getDefault())
private val wakeDayMonthFmt = SimpleDateFormat("d MMM", Locale.getDefault())
private val wakeMonthInitialFmt = SimpleDateFormat("LLLLL", Locale.getDefault())

private fun responseTimeBuckets(
    period: StatsPeriod,
    responses: Map<String, Double>,
    installDate: Date,
): List<ResponseTimeBucket> {
    val cal = startOfToday()
    return when (period) {
        // Reversed so the oldest day comes first and today is the last bucket.
        StatsPeriod.WEEK -> (0..6).reversed().map { offset ->
            val day = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -offset) }
            ResponseTimeBucket(
                id = wakeDayKeyFmt.format(day.time),
                timestamp = day.timeInMillis,
                label = wakeWeekdayInitialFmt.format(day.time),
                value = responses[wakeDayKeyFmt.format(day.time)],
            )
        }
        StatsPeriod.MONTH -> (0..4).reversed().map { index ->
            val weekStart = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -index * 7 - 6) }
            var sum = 0.0
            var count = 0
            for (dayOffset in 0 until 7) {
                val day = (weekStart.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
                responses[wakeDayKeyFmt.format(day.time)]?.let {
                    sum += it
                    count += 1
                }
            }
            ResponseTimeBucket(
                id = wakeDayKeyFmt.format(weekStart.time),
                timestamp = weekStart.timeInMillis,
                label = wakeDayMonthFmt.format(weekStart.time),
                value = if (count > 0) sum / count else null,
            )
        }
        StatsPeriod.YEAR -> (0..11).reversed().map { offset ->
            val month = (cal.clone() as Calendar).apply {
                set(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MONTH, -offset)
            }
            val key = wakeMonthKeyFmt.format(month.time)
            // A "yyyy-MM" prefix matches every "yyyy-MM-dd" day key in that month.
            val mean = responseTimeBucketsMeanFor(responses, key)
            ResponseTimeBucket(
                id = key,
                timestamp = month.timeInMillis,
                label = wakeMonthInitialFmt.format(month.time),
                value = mean,
            )
        }
        StatsPeriod.ALL -> {
            val startYear = Calendar.getInstance().apply { time = installDate }.get(Calendar.YEAR)
            val endYear = cal.get(Calendar.YEAR)
            (startYear..endYear).map { year ->
                val yearCal = Calendar.getInstance().apply {
                    // Clears the current time of day, so the timestamp is exactly midnight on 1
                    // January.
                    clear()
                    set(year, Calendar.JANUARY, 1)
                }
                // The trailing dash keeps the match to day keys of this year only.
                val prefix = "$year-"
                ResponseTimeBucket(
                    id = year.toString(),
                    timestamp = yearCal.timeInMillis,
                    label = year.toString(),
                    value = responseTimeBucketsMeanFor(responses, prefix),
                )
            }
        }
    }
}

private fun responseTimeBucketsMeanFor(map: Map<String, Double>, prefix: String): Double? {
    var sum = 0.0
    var count = 0
    for ((k, v) in map) {
        if (k.startsWith(prefix)) {
            sum += v
            count += 1
        }
    }
    // Returns null when no key matches, so an empty period shows no value instead of 0.
    return if (count > 0) sum / count else null
}

// ───────────────────────────── Response sessions ───────────────────────────

private fun responseSessions(
    period: StatsPeriod,
    responses: Map<String, Double>,
    prior: Boolean,
): List<ResponseSession> {
    val cal = startOfToday()
    return when (period) {
        // The prior window is the same length, placed directly before the current one.
        StatsPeriod.WEEK -> if (prior) {
            responseSessionsInDayRange(cal, responses, 7, 14)
        } else {
            responseSessionsInDayRange(cal, responses, 0, 7)
        }
        StatsPeriod.MONTH -> if (prior) {
            responseSessionsInDayRange(cal, responses, 35, 70)
        } else {
            responseSessionsInDayRange(cal, responses, 0, 35)
        }
        StatsPeriod.YEAR -> if (prior) {
            responseSessionsInMonthRange(cal, responses, 24, 12)
        } else {
            responseSessionsInMonthRange(cal, responses, 12, 0)
        }
        StatsPeriod.ALL -> if (prior) {
            // ALL has no earlier period to compare against.
            emptyList()
        } else {
            allResponseSessions(responses)
        }
    }
}

private fun responseSessionsInDayRange(
    cal: Calendar,
    responses: Map<String, Double>,
    fromDay: Int,
    untilDay: Int,
): List<ResponseSession> {
    // fromDay is inclusive and untilDay exclusive, both counted back from today, so the newest day
    // comes first.
    return (fromDay until untilDay).mapNotNull { offset ->
        val day = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -offset) }
        val value = responses[wakeDayKeyFmt.format(day.time)]
        // Missing and non-positive values are dropped.
        if (value != null && value > 0.0) ResponseSession(day.timeInMillis, value) else null
    }
}

private fun responseSessionsInMonthRange(
    cal: Calendar,
    responses: Map<String, Double>,
    startMonthsBack: Int,
    endMonthsBack: Int,
): List<ResponseSession> {
    val start = (cal.clone() as Calendar).apply { add(Calendar.MONTH, -startMonthsBack) }
    val end = (cal.clone() as Calendar).apply {
        add(Calendar.MONTH, -endMonthsBack)
        // The end is exclusive, so it moves to tomorrow to keep today's session when the range
        // runs up to now.
        if (endMonthsBack == 0) add(Calendar.DAY_OF_YEAR, 1)
    }
    return allResponseSessions(responses).filter { session ->
        session.dayMillis >= start.timeInMillis && session.dayMillis < end.timeInMillis
    }
}

// ───────────────────────────── State setter helpers ────────────────────────

private fun totalWakesSetPeriod(state: MutableState<StatsPeriod>, period: StatsPeriod) {
    state.value = period
}

private fun totalWakesSetSelectedId(state: MutableState<String>, id: String) {
    state.value = id
}

private fun avgWakeTimeSetPeriod(state: MutableState<StatsPeriod>, period: StatsPeriod) {
    state.value = period
}

private fun avgWakeTimeSetSelectedId(state: MutableState<String>, id: String) {
    state.value = id
}

private fun avgResponseSetPeriod(state: MutableState<StatsPeriod>, period: StatsPeriod) {
    state.value = period
}

private fun avgResponseSetSelectedId(state: MutableState<String>, id: String) {
    state.value = id
}

/**
 * Inclusive, so a value equal to max passes.
 */
private fun isNotAbove(max: Double, value: Double): Boolean = value <= max

private fun wakeGoalSeconds(hour: Int, minute: Int): Double {
    // For example, 6:30 gives 23400 seconds.
    return (hour * 3600 + minute * 60).toDouble()
}
