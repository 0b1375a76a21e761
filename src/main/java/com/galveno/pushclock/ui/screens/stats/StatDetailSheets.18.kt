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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface

// Draws the response-time card: its header row, the mean value, the chart and the caption.
@Composable
private fun ResponseChartCard(
    period: StatsPeriod,
    buckets: List<ResponseTimeBucket>,
    mean: Double?,
    accent: Color,
    fastest: ResponseSession?,
    slowest: ResponseSession?,
    selectedBucket: ResponseTimeBucket?,
    onSelect: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().cardSurface().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the title the leftover width, pushing the mean to the right edge.
            Text(
                tr("TIME TO START"),
                modifier = Modifier.weight(1f),
                style = AppType.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.8.sp,
            )
            // With no mean, the value is left out and the title keeps the whole row.
            if (mean != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("mean"), style = AppType.label.copy(fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(mmss(mean), modifier = Modifier.padding(start = 4.dp), style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Empty boxes serve as fixed 12 dp gaps.
        Box(Modifier.height(12.dp))

        // The chart gets only the selected bucket's id, null when none is selected; taps come back
        // through onSelect as a String.
        ResponseTimeChart(buckets, accent, selectedBucket?.id, onSelect)

        Box(Modifier.height(12.dp))

        // The caption gets the whole selected bucket, not just its id.
        ResponseChartCaption(period, selectedBucket, fastest, slowest, accent)
    }
}
