package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Body of the average wake-time sheet: totals, period tabs, chart and weekday breakdown.
@Composable
internal fun AvgWakeTimeSheetContent(
    totalAverage: Double?,
    totalSampleCount: Int?,
    accentColor: Color,
    weekdayAverages: Map<String, Double>,
    chartData: List<WakeChartBar>,
    motionCutoff: Double,
    motionEntries: List<WakeEntry>,
    chartBucket: WakeTimeBucket,
    chartPeriod: MutableState<StatsPeriod>,
    selectedChartBarId: MutableState<String?>,
) {
    Box(Modifier.height(8.dp))

    // The header follows the selected tab, not a fixed period.
    WakeTotalsSection(
        period = chartPeriod.value,
        averageSeconds = totalAverage,
        sampleCount = totalSampleCount,
        accentColor = accentColor,
    )

    Box(Modifier.height(16.dp))

    // Switching period clears the selected chart bar.
    PeriodTabs(selected = chartPeriod.value, onSelected = {
        chartPeriod.value = it
        selectedChartBarId.value = null
    })

    Box(Modifier.height(16.dp))

    WakeChartCard(
        period = chartPeriod.value,
        data = chartData,
        motionCutoff = motionCutoff,
        accentColor = accentColor,
        motionCount = motionEntries.count { it.secondsOfDay < motionCutoff },
        totalCount = motionEntries.size,
        earliest = motionEntries.minByOrNull { it.secondsOfDay },
        latest = motionEntries.maxByOrNull { it.secondsOfDay },
        chartBucket = chartBucket,
        onSelectedBarIdChange = { selectedChartBarId.value = it },
    )

    Box(Modifier.height(16.dp))

    WakeWeekdayCard(weekdayAverages, accentColor)

    Box(Modifier.height(32.dp))
}

/**
 * With no else branch, a new StatsPeriod value will not compile until it gets a label here.
 */
private fun periodAverageHeaderLabel(period: StatsPeriod): String = when (period) {
    StatsPeriod.WEEK -> "THIS WEEK AVERAGE"
    StatsPeriod.MONTH -> "THIS MONTH AVERAGE"
    StatsPeriod.YEAR -> "THIS YEAR AVERAGE"
    StatsPeriod.ALL -> "ALL TIME AVERAGE"
}

/**
 * Each title names a bucket one step finer than its period, e.g. MONTH is charted by week.
 */
private fun wakeChartTitle(period: StatsPeriod): String = when (period) {
    StatsPeriod.WEEK -> "WAKE TIME BY DAY"
    StatsPeriod.MONTH -> "WAKE TIME BY WEEK"
    StatsPeriod.YEAR -> "WAKE TIME BY MONTH"
    StatsPeriod.ALL -> "WAKE TIME BY YEAR"
}
