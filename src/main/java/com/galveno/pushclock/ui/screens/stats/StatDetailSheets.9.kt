/*
 * Builds a bottom sheet of wake-time statistics from a completion store: a headline average, a bar
 * chart per bucket of the chosen period, a comparison with the previous period and a scrollable
 * candle chart set against the goal time. The period and the selected bar are local Compose state,
 * and picking a new period also clears the selection. The buckets, averages and entries are each
 * recomputed only when the completions list or the period changes, and each reads the store's
 * install date. Times are carried as seconds since midnight and shown as hours and minutes.
 */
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
 * Key formats are pinned to Locale.US so keys don't vary with the device locale, while the display
 * formats below follow the default locale.
 */
private val wakeDayKeyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
private val wakeMonthKeyFmt = SimpleDateFormat("yyyy-MM", Locale.US)
private val wakeWeekdayInitialFmt = SimpleDateFormat("EEEEE", Locale.getDefault())
private val wakeDayMonthFmt = SimpleDateFormat("d MMM", Locale.getDefault())
private val wakeMonthInitialFmt = SimpleDateFormat("LLLLL", Locale.getDefault())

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
    // Goal as seconds since midnight, e.g. 6:30 gives (6*60+30)*60 = 23,400.
    val goalSeconds = (goalHour * 60 + goalMinute) * 60.0

    // The remember keys are only comps and period, so a change in store.installDate() alone does
    // not recompute these values.
    val buckets = remember(comps, period) { wakeTimeBuckets(period, comps, store.installDate()) }
    // The final flag is false here and true for prevAvg, which is the only difference between the
    // two calls.
    val avg = remember(comps, period) { averageWakeSeconds(period, comps, store.installDate(), false) }
    val prevAvg = remember(comps, period) { averageWakeSeconds(period, comps, store.installDate(), true) }
    // Whole-minute change from the previous period, e.g. avg 25,200 and prevAvg 24,000 give 1,200
    // / 60 = +20; this is null if either side has no data.
    val deltaMinutes = if (avg != null && prevAvg != null) ((avg - prevAvg) / 60).roundToInt() else null
    val entries = remember(comps, period) { wakeEntries(period, comps, store.installDate()) }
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
        // Selection is cleared because an id from the old period's buckets would not match the new
        // ones.
        PeriodPicker(period, accent) { period = it; selectedId = null }
        Spacer(Modifier.height(12.dp))

        BarChart(
            primary = buckets.map { b ->
                val chip = if (b.goalSeconds > 0)
                    // Bar opacity follows goalSeconds as a fraction of a day, e.g. 43,200 / 86,400
                    // = 0.5 goes into chartBarLevel, then is scaled by 0.85; a bucket with
                    // goalSeconds of 0 gets a faint neutral color instead.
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
            // Bar widths are summed to size the chart modifier, and selection is translated
            // between the scroll model's selected label and an entry index.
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
