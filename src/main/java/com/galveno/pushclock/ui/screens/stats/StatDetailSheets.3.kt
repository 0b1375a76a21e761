package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Icon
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
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType

// Wake-count totals section of the stats detail sheet: the period header, the total
// wake count and, when the period is not "all", the change against the previous period.
@Composable
private fun WakeCountTotalsSection(
    period: StatsPeriod,
    total: Int,
    delta: Int,
    accent: Color,
) {
    val headerRes = wakeCountHeaderLabel(period)
    // The "all" period has nothing before it to compare with, so delta is ignored there whatever
    // its value.
    val showDelta = period != StatsPeriod.ALL
    Column(Modifier.fillMaxWidth()) {
        Text(
            tr(headerRes),
            color = accent,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
            style = AppType.caption,
        )
        Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                total.toString(),
                style = AppType.stat(44.sp, FontWeight.Bold),
            )
            // Bottom padding lifts the label so it sits near the baseline of the larger 44sp total
            // beside it.
            Text(
                tr("wakes"),
                style = AppType.headline,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
            )
        }
        if (showDelta) {
            // Zero counts as good, so an unchanged period shows the success color and an up arrow,
            // not danger.
            val good = delta >= 0
            val color = if (good) AppTheme.current.success else AppTheme.current.danger
            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The arrow has no content description because the signed number beside it carries
                // the same meaning.
                Icon(
                    if (good) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    tint = color,
                    modifier = Modifier.size(16.dp),
                )
                // Int.toString already includes the minus, so negatives print as "-3" and
                // positives get a "+" added; zero shows "+0" to match the up arrow it gets.
                val sign = if (delta > 0) "+$delta" else if (delta < 0) "$delta" else "+0"
                Text(
                    sign,
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    style = AppType.caption,
                    modifier = Modifier.padding(start = 2.dp),
                )
                Text(
                    tr("vs. last period"),
                    style = AppType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
    }
}
