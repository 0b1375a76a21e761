package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface

/** Card with a title row and on-time count, the wake-time chart and its caption. */

@Composable
private fun WakeChartCard(
    period: StatsPeriod,
    buckets: List<WakeTimeBucket>,
    goalSeconds: Double,
    accent: Color,
    onTimeCount: Int,
    totalCount: Int,
    earliest: WakeEntry?,
    latest: WakeEntry?,
    selectedBucket: WakeTimeBucket?,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(16.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the title take the remaining row width, which pushes the on-time
            // count to the right edge.
            Text(
                tr(wakeChartTitle(period)),
                style = AppType.label,
                letterSpacing = 0.8.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // The count is shown only when totalCount is above zero, so a period with no entries
            // shows no "0/0 on time" label.
            if (totalCount > 0) {
                Text(
                    "$onTimeCount/$totalCount " + tr("on time"),
                    style = AppType.label,
                    color = accent,
                )
            }
        }
        Box(Modifier.height(12.dp))
        // selectedId is null when no bucket is selected; onSelect is passed through unchanged.
        WakeTimeChart(
            buckets = buckets,
            goalSeconds = goalSeconds,
            accent = accent,
            selectedId = selectedBucket?.id,
            onSelect = onSelect,
        )
        Box(Modifier.height(12.dp))
        // The caption gets the same selectedBucket as the chart.
        WakeChartCaption(period, selectedBucket, earliest, latest, goalSeconds, accent)
    }
}
