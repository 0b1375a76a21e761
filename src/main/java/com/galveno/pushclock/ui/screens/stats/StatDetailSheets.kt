package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.data.CompletionStore
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import java.text.SimpleDateFormat
import java.util.Locale

private val Yellow @Composable get() = AppTheme.current.goldBright
private val Purple @Composable get() = AppTheme.current.success
private val Blue @Composable get() = AppTheme.current.freeze

// ---- Total Wakes ---------------------------------------------------------

private const val HEATMAP_COLUMNS = 13
private val HEATMAP_GRID_HEIGHT = 178.dp
private const val RESPONSE_GOAL_SECONDS = 120.0

/**
 * Keys use Locale.US so day and month keys keep the same digits and separators whatever the device
 * language; the display formats below follow the device locale instead.
 */
private val wakeDayKeyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
private val wakeMonthKeyFmt = SimpleDateFormat("yyyy-MM", Locale.US)
private val wakeWeekdayInitialFmt = SimpleDateFormat("EEEEE", Locale.getDefault())
private val wakeDayMonthFmt = SimpleDateFormat("d MMM", Locale.getDefault())
private val wakeMonthInitialFmt = SimpleDateFormat("LLLLL", Locale.getDefault())
private val wakeLongDateFmt = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
private val wakeShortDateFmt = SimpleDateFormat("MMM d", Locale.getDefault())
private val wakeMonthYearFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

@Composable
fun TotalWakesSheet(store: CompletionStore, goalHour: Int, goalMinute: Int, onDismiss: () -> Unit) {
    var period by remember { mutableStateOf(StatsPeriod.MONTH) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    val completions = store.completions.value
    val yellow = Yellow
    val installDate = store.installDate()

    val buckets = remember(period, completions, goalHour, goalMinute) {
        wakeCountBuckets(period, completions, goalHour, goalMinute, installDate)
    }
    // Null when nothing is selected or the selected id is not among the current buckets.
    val selectedBucket = buckets.firstOrNull { it.id == selectedId }
    val total = buckets.sumOf { it.count }
    val previousTotal = remember(period, completions) { previousPeriodWakes(period, completions) }
    // Share of wakes that were on time, e.g. 9 on-time out of 12 gives 0.75. It is null when there
    // are no wakes, which avoids dividing by zero.
    val average = if (total > 0) {
        buckets.sumOf { it.onTime }.toDouble() / total.toDouble()
    } else null
    val heatCells = remember(completions, goalHour, goalMinute, installDate) {
        wakeHeatmapCells(completions, goalHour, goalMinute, installDate)
    }

    StatSheet(
        title = tr("Total Wakes"), icon = Icons.Filled.WbSunny, color = yellow, onDismiss = onDismiss,
        actions = { ShareWakesButton(completions.size) },
    ) {
        Box(Modifier.height(8.dp))
        WakeCountTotalsSection(
            period = period,
            total = total,
            delta = total - previousTotal,
            color = yellow,
        )
        Box(Modifier.height(16.dp))
        // Clearing the selection on a period change keeps an id from the old buckets from matching
        // a bucket in the new set.
        PeriodTabs(period, onChange = {
            period = it
            selectedId = null
        })
        Box(Modifier.height(16.dp))
        WakeCountChartCard(
            period = period,
            buckets = buckets,
            color = yellow,
            average = average,
            selected = selectedBucket,
            onSelect = { selectedId = it },
        )
        Box(Modifier.height(16.dp))
        WakeHeatmapCard(cells = heatCells, color = yellow)
        Box(Modifier.height(16.dp))
        WakeStreakRow(
            current = store.currentStreak(),
            longest = store.longestStreak(),
            color = yellow,
        )
        Box(Modifier.height(32.dp))
    }
}
