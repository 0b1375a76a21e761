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
import kotlin.math.roundToInt

// The wake count chart card: a title, an optional completion rate, the bucket
// chart and an optional caption for the selected bucket.
@Composable
private fun WakeCountChartCard(
    period: StatsPeriod,
    buckets: List<WakeCountBucket>,
    accent: Color,
    onTimeRate: Double?,
    selectedBucket: WakeCountBucket?,
    onSelect: (String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title takes all remaining width, which pushes the completion rate to the right
            // edge.
            Text(
                tr(wakeCountChartTitle(period)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.8.sp,
                style = AppType.label,
                modifier = Modifier.weight(1f),
            )
            // A null rate hides both the percentage and its label.
            if (onTimeRate != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The rate is a fraction scaled to a whole percent, so 0.875 shows as 88%. A
                    // NaN rate makes roundToInt throw.
                    Text(
                        "${(onTimeRate * 100.0).roundToInt()}%",
                        color = accent,
                        fontWeight = FontWeight.Bold,
                        style = AppType.label,
                    )
                    Text(
                        tr("completed"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppType.label.copy(fontWeight = FontWeight.Normal),
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
        }
        Box(Modifier.height(12.dp))
        // Only the selected bucket's id is passed, and it is null when nothing is selected.
        WakeCountChart(
            buckets,
            accent,
            selectedBucket?.id,
            onSelect,
        )
        // The spacer sits inside this check so the card gets no trailing gap when no bucket is
        // selected.
        if (selectedBucket != null) {
            Box(Modifier.height(12.dp))
            WakeCountChartCaption(period, selectedBucket, accent)
        }
    }
}
