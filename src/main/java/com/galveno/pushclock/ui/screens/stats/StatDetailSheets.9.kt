package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.data.CompletionStore
import com.galveno.pushclock.i18n.tr

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Keys use Locale.US so their digits and format stay the same whatever the device locale is, and
 * lookups into completions keep matching.
 */
private val wakeDayKeyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
private val wakeMonthKeyFmt = SimpleDateFormat("yyyy-MM", Locale.US)
/**
 * "EEEEE" gives the narrow, one-letter weekday name in the device locale.
 */
private val wakeWeekdayInitialFmt = SimpleDateFormat("EEEEE", Locale.getDefault())
private val wakeDayMonthFmt = SimpleDateFormat("d MMM", Locale.getDefault())
/**
 * "LLLLL" gives the narrow standalone month name used for the year bars.
 */
private val wakeMonthInitialFmt = SimpleDateFormat("LLLLL", Locale.getDefault())

private fun wakeCountBuckets(
    period: StatsPeriod,
    completions: Map<String, Double>,
    goalHour: Int,
    goalMinute: Int,
    installDate: Date,
): List<WakeCountBucket> {
    val today = startOfToday()
    val goal = wakeGoalSeconds(goalHour, goalMinute)
    val keyFmt = wakeDayKeyFmt
    val monthKeyFmt = wakeMonthKeyFmt
    val initialFmt = wakeWeekdayInitialFmt
    val dateFmt = wakeDayMonthFmt
    val monthInitialFmt = wakeMonthInitialFmt

    // The comparison is strict, so a wake exactly at the goal time counts as late. The heatmap
    // uses the same rule.
    fun onTime(secs: Double) = secondsOfDay(secs) < goal

    return when (period) {
        StatsPeriod.WEEK -> (6 downTo 0).map { back ->
            val d = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -back) }
            val key = keyFmt.format(d.time)
            val secs = completions[key]
            WakeCountBucket(
                id = key, date = d.timeInMillis,
                label = initialFmt.format(d.time),
                wakes = if (secs != null) 1 else 0,
                onTime = if (secs != null && onTime(secs)) 1 else 0,
            )
        }
        // Five 7-day windows, oldest first. Window w covers days -(7w+6)..-7w, so w = 0 ends today
        // and w = 4 covers days -34..-28.
        StatsPeriod.MONTH -> (4 downTo 0).map { w ->
            val start = (today.clone() as Calendar)
                .apply { add(Calendar.DAY_OF_YEAR, -w * 7 - 6) }
            var wakes = 0
            var ot = 0
            for (i in 0 until 7) {
                val d = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, i) }
                val secs = completions[keyFmt.format(d.time)]
                if (secs != null) { wakes += 1; if (onTime(secs)) ot += 1 }
            }
            WakeCountBucket(
                id = keyFmt.format(start.time), date = start.timeInMillis,
                label = dateFmt.format(start.time), wakes = wakes, onTime = ot,
            )
        }
        StatsPeriod.YEAR -> (11 downTo 0).map { back ->
            val m = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -back) }
            val key = monthKeyFmt.format(m.time)
            val (wakes, ot) = wakeCountBucketsTally(completions, goal, key)
            WakeCountBucket(
                id = key, date = m.timeInMillis,
                label = monthInitialFmt.format(m.time),
                wakes = wakes, onTime = ot,
            )
        }
        StatsPeriod.ALL -> {
            // This makes one bucket per calendar year from the install year through this year. If
            // the install year is after this year, the range is empty and no buckets are made.
            val startYear = Calendar.getInstance().apply { time = installDate }.get(Calendar.YEAR)
            val endYear = today.get(Calendar.YEAR)
            (startYear..endYear).map { year ->
                val yDate = Calendar.getInstance().apply { clear(); set(year, 0, 1) }
                val (wakes, ot) = wakeCountBucketsTally(completions, goal, "$year-")
                WakeCountBucket(
                    id = year.toString(), date = yDate.timeInMillis,
                    label = year.toString(), wakes = wakes, onTime = ot,
                )
            }
        }
    }
}

/** Tallies (logged wakes, on-time wakes) over the completion keys that start
 *  with [yearPrefix]. */
private fun wakeCountBucketsTally(
    completions: Map<String, Double>,
    goal: Double,
    yearPrefix: String,
): Pair<Int, Int> {
    var wakes = 0
    var ot = 0
    completions.forEach { (k, v) ->
        if (k.startsWith(yearPrefix)) { wakes += 1; if (secondsOfDay(v) < goal) ot += 1 }
    }
    return wakes to ot
}

/** Total wakes in the period before the current one (0 for the all-time view). */
private fun previousPeriodWakes(
    period: StatsPeriod,
    completions: Map<String, Double>,
): Int {
    val today = startOfToday()
    val keyFmt = wakeDayKeyFmt
    return when (period) {
        // The current week view covers days 0..6, so this counts the seven days before it.
        StatsPeriod.WEEK -> previousPeriodWakesCountDaysBack(today, completions, 7..13)
        // The current month view covers days 0..34 (five 7-day windows), so the previous period is
        // the 35 days before that, 35..69.
        StatsPeriod.MONTH -> previousPeriodWakesCountDaysBack(today, completions, 35..69)
        StatsPeriod.YEAR -> {
            // The twelve months ending a year before today.
            var count = 0
            // Start is inclusive and end is exclusive, so this counts one calendar year of days
            // (365 or 366).
            val start = (today.clone() as Calendar).apply {
                add(Calendar.MONTH, -24)
            }
            val end = (today.clone() as Calendar).apply {
                add(Calendar.MONTH, -12)
            }
            val cur = start.clone() as Calendar
            while (cur.timeInMillis < end.timeInMillis) {
                if (completions.containsKey(keyFmt.format(cur.time))) count += 1
                cur.add(Calendar.DAY_OF_YEAR, 1)
            }
            count
        }
        // The all-time view has no earlier period.
        StatsPeriod.ALL -> 0
    }
}

private fun previousPeriodWakesCountDaysBack(
    today: Calendar,
    completions: Map<String, Double>,
    daysBack: IntRange,
): Int {
    val keyFmt = wakeDayKeyFmt
    var count = 0
    for (back in daysBack) {
        val d = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -back) }
        if (completions.containsKey(keyFmt.format(d.time))) count += 1
    }
    return count
}

/** 13-week grid oldest → newest (7 rows per week, top = Sunday). level 0 missed
 *  · 1 late · 2 on time · 3 at least 30 min early. Days before install or in the
 *  future are flagged and get level 0. */
private fun wakeHeatmapCells(
    completions: Map<String, Double>,
    goalHour: Int,
    goalMinute: Int,
    installDate: Date,
): List<WakeHeatCell> {
    val today = startOfToday()
    val install = Calendar.getInstance().apply {
        time = installDate
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val goalSecs = wakeGoalSeconds(goalHour, goalMinute)
    // Start on the Sunday twelve weeks before this week's, so the last column is the current week.
    val dayOfWeek = today.get(Calendar.DAY_OF_WEEK)
    val start = (today.clone() as Calendar).apply {
        // DAY_OF_WEEK is 1 for Sunday, so -(dayOfWeek - 1) reaches this week's Sunday and a
        // further -84 goes back twelve weeks. On a Wednesday (4) the offset is -87, and the 91
        // cells end on this week's Saturday.
        add(Calendar.DAY_OF_YEAR, -83 - dayOfWeek)
    }
    val out = ArrayList<WakeHeatCell>(91)
    for (w in 0 until 13) {
        for (d in 0 until 7) {
            val day = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, w * 7 + d) }
            // today is midnight of today, so today's cell counts as past, and only the later days
            // of this week are future.
            val isFuture = day.timeInMillis > today.timeInMillis
            // install was cut to midnight above, so the install day itself is not flagged.
            val beforeInstall = day.timeInMillis < install.timeInMillis
            val secs = if (isFuture || beforeInstall) null
            else completions[wakeDayKeyFmt.format(day.time)]
            // The late test comes first, so waking exactly at the goal is level 1. 1800 s is 30
            // minutes, and waking exactly 30 minutes early already counts as level 3.
            val level = when {
                secs == null -> 0
                secondsOfDay(secs) >= goalSecs -> 1
                secondsOfDay(secs) <= goalSecs - 1800 -> 3
                else -> 2
            }
            out.add(WakeHeatCell(level, isFuture, beforeInstall))
        }
    }
    return out
}

@Composable
fun AvgWakeTimeSheet(
    store: CompletionStore,
    goalHour: Int,
    goalMinute: Int,
    onDismiss: () -> Unit,
) {
    var period by remember { mutableStateOf(StatsPeriod.WEEK) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    val comps = store.completions.value
    val accent = purple
    val goalSeconds = (goalHour * 60 + goalMinute) * 60.0

    val buckets = remember(comps, period) { wakeTimeBuckets(period, comps, store.installDate()) }
    val avg = remember(comps, period) { averageWakeSeconds(period, comps, store.installDate(), false) }
    val prevAvg = remember(comps, period) { averageWakeSeconds(period, comps, store.installDate(), true) }
    // The difference is rounded to whole minutes, and a positive value means the average wake got
    // later. For example, averages of 25200 and 24900 seconds give +5.
    val deltaMinutes = if (avg != null && prevAvg != null) ((avg - prevAvg) / 60).roundToInt() else null
    val entries = remember(comps, period) { wakeEntries(period, comps, store.installDate()) }
    // This is null when nothing is selected or the id is not among the current buckets.
    val selected = buckets.find { it.id == selectedId }

    StatSheet(
        title = tr("Avg. Wake Time"),
        icon = Icons.Filled.BarChart,
        accent = accent,
        onDismiss = onDismiss,
    ) {
        SheetHero(
            label = if (avg != null) formatSecondsHM(avg) else "—",
            caption = tr("Average Wake Time"),
            accent = accent,
        )
        Spacer(Modifier.height(16.dp))
        // Bucket ids differ between periods, so a kept selection would point at nothing.
        PeriodPicker(period, accent) { period = it; selectedId = null }
        Spacer(Modifier.height(12.dp))

        BarChart(
            primary = buckets.map { b ->
                val chip = if (b.goalSeconds > 0)
                    // The bar alpha comes from the goal as a fraction of a day (86400 s), capped
                    // at 85% of the chart level.
                    C.terracotta.copy(alpha = chartBarLevel(b.goalSeconds / 86_400.0) * 0.85f)
                else C.inkLight.copy(alpha = 0.2f)
                ChartPoint(b.id, b.avgSeconds, chip)
            },
            lineColor = accent,
            yTicks = bedtimeAxisTicks(),
            formatTick = ::wakeAxisTick,
            formatValue = { formatSecondsHM(it) },
            selectedId = selectedId,
            onSelect = { selectedId = if (selectedId == it) null else it },
            compact = period == StatsPeriod.WEEK,
            labelAt = { i -> formatShortDate(buckets[i].date) },
        )

        Spacer(Modifier.height(18.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            InsightLabel(tr("Average"), avg?.let { formatSecondsHM(it) } ?: "—")
            Spacer(Modifier.weight(1f))
            InsightLabel(
                tr("vs. Previous Period"),
                deltaMinutes?.let { if (it > 0) "+${it}m" else "${it}m" } ?: "—",
                highlight = deltaMinutes != null && deltaMinutes > 0,
            )
        }

        Spacer(Modifier.height(18.dp))
        Kicker(tr("Wake vs. Goal"))
        Spacer(Modifier.height(8.dp))
        val goalL = rememberId("wake-goal-axis-label")
        val goalChart = buildChartEntries(
            entries, period, { it.id }, { it.date },
            { "" }, { tr("Avg. Wake") },
            { f, secs -> buildString {
                append(formatSecondsHM(secs.toDouble())); append('\n')
                append(tr("Goal")); append(' '); append(formatSecondsHM(goalSeconds))
            } },
            lineSecs = { goalSeconds }, yScale = { wakeAxisMax(it) }, ticks = { it.max },
        )
        CandleChartScroll(
            states = listOf(goalL), widthBoosts = listOf(28.dp),
            leftGutter = 0.dp, chartHeight = 104.dp,
        ) { m, lg ->
            val widths = chartEntryWidths(goalChart.entries)
            CandleStickChart(
                entries = goalChart.entries, xLabel = { "" }, ticks = goalChart.ticks,
                labelScale = null, tickLabel = goalChart.tickLabel,
                barColor = C.ink.copy(alpha = 0.18f), lineColor = C.purple,
                yLabel = { formatSecondsHM(it) }, yScale = goalChart.yScale,
                lineSecs = goalChart.lineSecs, lineDashed = true,
                axisFixed = lg, barScroll = m.scrollState,
                barZoom = m.zoomState, barWidths = widths, labelState = goalL,
                selectedIndex = chartSelectedIndex(entries, goalChart, m.selectedLabel),
                onSelectedIndexChange = chartTooltipSelect(entries, goalChart, m::select),
                modifier = m.chartModifier(widths.sum()),
                axisNearLeft = true,
            )
        }
    }
}
