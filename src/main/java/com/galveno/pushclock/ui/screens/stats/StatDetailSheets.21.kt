package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface
import kotlin.math.roundToInt

@Composable
private fun ResponseDistributionCard(sessions: List<ResponseSession>, accent: Color) {
    // Buckets are in seconds, with 120 and 180 as the cut points. A NaN duration fails every
    // comparison and lands in no bucket.
    val under2 = sessions.count { it.seconds < 120.0 }
    val twoToThree = sessions.count { it.seconds >= 120.0 && it.seconds < 180.0 }
    val threePlus = sessions.count { it.seconds >= 180.0 }
    // Summing the buckets rather than taking the list size keeps the three segments adding up to
    // the full bar width.
    val total = under2 + twoToThree + threePlus
    Column(modifier = Modifier.fillMaxWidth().cardSurface().padding(16.dp)) {
        Text(
            tr("RESPONSE DISTRIBUTION"),
            style = AppType.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            letterSpacing = 0.8.sp,
        )
        Box(Modifier.height(12.dp))
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(accent.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp)),
        ) {
            // Stacked bar: each segment takes its share of the full width.
            val denom = total.coerceAtLeast(1)
            Row(modifier = Modifier.fillMaxWidth()) {
                // For example, a 300dp bar with 2 of 5 sessions gives this segment 120dp. With no
                // sessions every segment is 0dp, so only the tinted track shows.
                DistributionSegment(maxWidth * under2 / denom, accent, percent(total, under2))
                DistributionSegment(maxWidth * twoToThree / denom, accent.copy(alpha = 0.55f), percent(total, twoToThree))
                DistributionSegment(maxWidth * threePlus / denom, accent.copy(alpha = 0.25f), percent(total, threePlus))
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            DistributionLegend(accent, "Under 2 min", percent(total, under2), Modifier.weight(1f))
            DistributionLegend(accent.copy(alpha = 0.55f), "2–3 min", percent(total, twoToThree), Modifier.weight(1f))
            DistributionLegend(accent.copy(alpha = 0.25f), "3 min +", percent(total, threePlus), Modifier.weight(1f))
        }
    }
}

/**
 * Each share is rounded on its own, so the three legend values need not add to 100. For example,
 * 1, 1 and 1 of 3 show as 33 each, which totals 99. A zero total gives 0.
 */
private fun percent(total: Int, count: Int): Int =
    if (total > 0) ((count.toDouble() / total) * 100).roundToInt() else 0
