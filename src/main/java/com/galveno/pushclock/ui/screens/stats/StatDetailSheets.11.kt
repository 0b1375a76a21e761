package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Remove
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

// Draws the wake totals block: the period average header, the average clock
// time, and the change against the previous period.
@Composable
private fun WakeTotalsSection(
    period: StatsPeriod,
    avgSeconds: Double?,
    deltaMinutes: Int?,
    accent: Color,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            tr(periodAverageHeaderLabel(period)),
            style = AppType.caption,
            color = accent,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
        // Bottom alignment lets the smaller 28sp unit text line up with the base of the larger
        // 44sp clock digits.
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Bottom) {
            if (avgSeconds != null) {
                val (hhmm, unit) = splitClock(avgSeconds)
                Text(hhmm, style = AppType.stat(44.sp, FontWeight.Bold))
                Text(
                    unit,
                    style = AppType.stat(28.sp, FontWeight.Bold),
                    modifier = Modifier.padding(start = 10.dp, bottom = 3.dp),
                )
            } else {
                // The placeholder uses the same 44sp style as the clock digits, so the row keeps
                // its height when there is no average.
                Text(
                    "—",
                    style = AppType.stat(44.sp, FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Delta row: danger color when up, accent when down,
        // `onSurfaceVariant` when flat. Skipped for the ALL period.
        if (period != StatsPeriod.ALL && deltaMinutes != null) {
            val color = when {
                deltaMinutes == 0 -> MaterialTheme.colorScheme.onSurfaceVariant
                deltaMinutes < 0 -> accent
                else -> AppTheme.current.danger
            }
            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The branches follow the same order as the color choice above, with zero first,
                // so icon and tint always agree on flat, down and up.
                val icon = when {
                    deltaMinutes == 0 -> Icons.Filled.Remove
                    deltaMinutes < 0 -> Icons.Filled.ArrowDropDown
                    else -> Icons.Filled.ArrowDropUp
                }
                // The arrow repeats what the signed number beside it already shows, so it has no
                // content description.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = color,
                )
                // Negative values already print their own minus sign, so only a positive delta
                // gets a prefix: 5 shows "+5", -5 shows "-5", and 0 shows "0".
                val sign = if (deltaMinutes > 0) "+" else ""
                Text(
                    text = "$sign$deltaMinutes",
                    style = AppType.caption,
                    color = color,
                    fontWeight = FontWeight.SemiBold,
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
