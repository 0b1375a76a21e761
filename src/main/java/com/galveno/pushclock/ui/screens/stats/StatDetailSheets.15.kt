package com.galveno.pushclock.ui.screens.stats

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.galveno.pushclock.i18n.tr
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Keys use Locale.US so digits stay ASCII and match stored day keys whatever the device locale is.
 * The label formats below follow the device locale.
 */
private val wakeDayKeyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
private val wakeMonthKeyFmt = SimpleDateFormat("yyyy-MM", Locale.US)
/**
 * Five pattern letters give the narrow form, a single-letter weekday label.
 */
private val wakeWeekdayInitialFmt = SimpleDateFormat("EEEEE", Locale.getDefault())
private val wakeDayMonthFmt = SimpleDateFormat("d MMM", Locale.getDefault())
private val wakeMonthInitialFmt = SimpleDateFormat("LLLLL", Locale.getDefault())

private fun meanOf(values: List<Double>): Double? =
    if (values.isEmpty()) null else values.average()

// Compares the mean wake time on weekdays with the one on weekends, in whole minutes.
@Composable
private fun wakeWeekdaySummary(weekdayMean: Double?, weekendMean: Double?): AnnotatedString? {
    if (weekdayMean == null || weekendMean == null) return null
    val diff = weekdayMean - weekendMean
    // diff is in seconds. It is converted to minutes and rounded, so 90 s gives 2 and anything
    // under 30 s gives 0, which reads as "same time".
    val minutes = abs(diff / 60.0).roundToInt()
    return buildAnnotatedString {
        if (minutes == 0) {
            append(tr("You wake up at the same time on weekdays and weekends."))
        } else {
            // A negative diff means the weekday mean is the smaller time of day, so weekdays are
            // the earlier ones.
            val earlier = if (diff < 0.0) "weekdays" else "weekends"
            val later = if (diff < 0.0) "weekends" else "weekdays"
            append(tr("You wake up "))
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                append("$minutes minute${if (minutes == 1) "" else "s"} earlier")
            }
            append(" on $earlier than $later.")
        }
    }
}

private fun averageWakeSecondsByWeekday(completions: Map<String, Double>): List<Double?> {
    val cal = Calendar.getInstance()
    val sums = DoubleArray(7)
    val counts = IntArray(7)
    completions.forEach { (key, sec) ->
        val millis = dayKeyToMillis(key)
        // Keys that yield 0 millis are skipped rather than counted on the epoch's weekday.
        if (millis == 0L) return@forEach
        cal.timeInMillis = millis
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so index 0 is Sunday.
        val idx = cal.get(Calendar.DAY_OF_WEEK) - 1
        sums[idx] += secondsOfDay(sec)
        counts[idx] += 1
    }
    // Weekdays with no completions stay null rather than 0, so they read as missing.
    return (0..6).map { i -> if (counts[i] > 0) sums[i] / counts[i] else null }
}

private fun startOfToday(): Calendar {
    val cal = Calendar.getInstance()
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal
}

private fun wakeTimeBuckets(
    period: StatsPeriod,
    completions: Map<String, Double>,
    installDate: Date,
): List<WakeTimeBucket> {
    val today = startOfToday()
    return when (period) {
        StatsPeriod.WEEK -> {
            (6 downTo 0).map { offset ->
                val c = (today.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, -offset)
                }
                val key = wakeDayKeyFmt.format(c.time)
                WakeTimeBucket(
                    key,
                    c.timeInMillis,
                    wakeWeekdayInitialFmt.format(c.time),
                    completions[key]?.let { secondsOfDay(it) },
                )
            }
        }
        StatsPeriod.MONTH -> {
            (4 downTo 0).map { offset ->
                val weekStart = (today.clone() as Calendar).apply {
                    // Offset 0 covers today-6..today and offset 4 covers today-34..today-28. That
                    // is 35 days, matching the MONTH range in wakeTimeRange.
                    add(Calendar.DAY_OF_YEAR, -offset * 7 - 6)
                }
                var sum = 0.0
                var count = 0
                (0 until 7).forEach { i ->
                    val day = (weekStart.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, i) }
                    completions[wakeDayKeyFmt.format(day.time)]?.let {
                        sum += secondsOfDay(it); count += 1
                    }
                }
                WakeTimeBucket(
                    wakeDayKeyFmt.format(weekStart.time),
                    weekStart.timeInMillis,
                    wakeDayMonthFmt.format(weekStart.time),
                    if (count > 0) sum / count else null,
                )
            }
        }
        StatsPeriod.YEAR -> {
            (11 downTo 0).map { offset ->
                val c = (today.clone() as Calendar).apply {
                    set(Calendar.DAY_OF_MONTH, 1)
                    // The day is set to 1 before stepping back months, so every bucket starts on
                    // the 1st and no day is clamped to a shorter month.
                    add(Calendar.MONTH, -offset)
                }
                // "yyyy-MM" is a prefix of the "yyyy-MM-dd" day keys, so it selects that whole
                // month.
                val key = wakeMonthKeyFmt.format(c.time)
                WakeTimeBucket(
                    key,
                    c.timeInMillis,
                    wakeMonthInitialFmt.format(c.time),
                    averageSecondsForPrefix(completions, key),
                )
            }
        }
        StatsPeriod.ALL -> {
            // If the install year is after the current year, the range is empty and no buckets are
            // returned.
            val installCal = Calendar.getInstance().apply { time = installDate }
            val startYear = installCal.get(Calendar.YEAR)
            val endYear = today.get(Calendar.YEAR)
            (startYear..endYear).map { year ->
                val start = Calendar.getInstance().apply {
                    // clear() drops the current time of day, so each start is exactly midnight on
                    // 1 January.
                    clear()
                    set(year, Calendar.JANUARY, 1)
                }
                WakeTimeBucket(
                    year.toString(),
                    start.timeInMillis,
                    year.toString(),
                    averageSecondsForPrefix(completions, "$year-"),
                )
            }
        }
    }
}

// Mean time of day over all completions whose day key starts with the given prefix.
private fun averageSecondsForPrefix(
    completions: Map<String, Double>,
    prefix: String,
): Double? {
    var sum = 0.0
    var count = 0
    completions.forEach { (key, sec) ->
        if (key.startsWith(prefix)) {
            sum += secondsOfDay(sec)
            count += 1
        }
    }
    return if (count > 0) sum / count else null
}

private fun wakeTimeRange(
    period: StatsPeriod,
    installDate: Date,
    prior: Boolean,
): Pair<Long, Long>? {
    val today = startOfToday()
    val tomorrow = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
    return when (period) {
        StatsPeriod.WEEK -> if (prior) {
            // The prior week ends at today-6, where the current range starts, and begins at
            // today-13.
            val end = tomorrow.daysBackFrom(7)
            val start = end.daysBackFrom(7)
            start.timeInMillis to end.timeInMillis
        } else {
            val start = today.daysBackFrom(6)
            start.timeInMillis to tomorrow.timeInMillis
        }
        StatsPeriod.MONTH -> if (prior) {
            // The prior 35 days end at today-34, where the current MONTH range starts.
            val end = tomorrow.daysBackFrom(35)
            val start = end.daysBackFrom(35)
            start.timeInMillis to end.timeInMillis
        } else {
            val start = today.daysBackFrom(34)
            start.timeInMillis to tomorrow.timeInMillis
        }
        StatsPeriod.YEAR -> if (prior) {
            val end = (tomorrow.clone() as Calendar).apply { add(Calendar.MONTH, -12) }
            val start = (end.clone() as Calendar).apply { add(Calendar.MONTH, -12) }
            start.timeInMillis to end.timeInMillis
        } else {
            val start = (today.clone() as Calendar).apply {
                add(Calendar.MONTH, -11)
                set(Calendar.DAY_OF_MONTH, 1)
            }
            start.timeInMillis to tomorrow.timeInMillis
        }
        StatsPeriod.ALL -> {
            // ALL has no earlier period, so there is no prior range and the prior average is null.
            if (prior) {
                null
            } else {
                val start = Calendar.getInstance().apply {
                    time = installDate
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                start.timeInMillis to tomorrow.timeInMillis
            }
        }
    }
}

private fun Calendar.daysBackFrom(days: Int): Calendar =
    (clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -days) }

private fun averageWakeSeconds(
    period: StatsPeriod,
    completions: Map<String, Double>,
    installDate: Date,
    prior: Boolean,
): Double? {
    val range = wakeTimeRange(period, installDate, prior) ?: return null
    var sum = 0.0
    var count = 0
    completions.forEach { (key, sec) ->
        val millis = dayKeyToMillis(key)
        // The range is half-open, so midnight of tomorrow is excluded.
        if (millis in range.first..<range.second) {
            sum += secondsOfDay(sec)
            count += 1
        }
    }
    return if (count > 0) sum / count else null
}

private fun wakeEntries(
    period: StatsPeriod,
    completions: Map<String, Double>,
    installDate: Date,
): List<WakeEntry> {
    val range = wakeTimeRange(period, installDate, false) ?: return emptyList()
    return completions.mapNotNull { (key, sec) ->
        val millis = dayKeyToMillis(key)
        if (millis in range.first..<range.second) {
            WakeEntry(millis, secondsOfDay(sec))
        } else null
    }
}

private fun splitClock(secondsOfDay: Double): Pair<String, String> {
    val total = secondsOfDay.roundToInt()
    // % 24 wraps a rounded 86400 back to hour 0. For example, 27000 s gives 7:30 AM.
    val h24 = (total / 3600) % 24
    val m = (total % 3600) / 60
    val ampm = if (h24 >= 12) "PM" else "AM"
    var h12 = h24 % 12
    // Hour 0 shows as 12 AM and hour 12 as 12 PM.
    if (h12 == 0) h12 = 12
    return "$h12:${m.toString().padStart(2, '0')}" to ampm
}

private fun formatClock(secondsOfDay: Double): String =
    splitClock(secondsOfDay).let { (t, ap) -> "$t $ap" }
