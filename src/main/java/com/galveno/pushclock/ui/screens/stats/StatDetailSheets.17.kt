package com.galveno.pushclock.ui.screens.stats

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

// Response totals section: the average-time header, the mean in minutes and seconds, and the
// change against the last period.
@Composable
private fun ResponseTotalsSection(
    period: StatsPeriod,
    meanSeconds: Double?,
    deltaSeconds: Int?,
    accent: Color,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            periodAverageHeaderLabel(period).tr(),
            color = accent,
            style = AppType.caption,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
        Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.padding(top = 4.dp)) {
            // With no mean, a dash in the muted color is shown instead of a zero time.
            Text(
                meanSeconds?.let { mmss(it) } ?: "—",
                color = if (meanSeconds != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.stat(44.sp, FontWeight.Bold),
            )
            Text("min".tr(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                 style = AppType.stat(18.sp, FontWeight.Medium), modifier = Modifier.padding(start = 8.dp, bottom = 4.dp))
        }
        // The change row only appears for a period other than ALL with a known delta; otherwise
        // nothing is drawn under the mean.
        if (period != StatsPeriod.ALL && deltaSeconds != null) {
            // The arrow + sign convey direction.
            val good = deltaSeconds <= 0  // we WANT downward trend (shorter is better)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                // Only a positive delta points up, so zero gets the downward arrow and the success
                // tint, matching the good flag.
                Icon(
                    if (deltaSeconds > 0) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                    contentDescription = null, tint = if (good) AppTheme.current.success else AppTheme.current.danger,
                    modifier = Modifier.size(16.dp),
                )
                // A negative Int already prints its minus sign, so only positives get an explicit
                // plus: 12 becomes "+12", -5 stays "-5", and zero reads "±0".
                Text(
                    if (deltaSeconds > 0) "+$deltaSeconds" else if (deltaSeconds < 0) "$deltaSeconds" else "±0",
                    color = if (good) AppTheme.current.success else AppTheme.current.danger,
                    style = AppType.caption,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 2.dp),
                )
                Text("vs. last period".tr(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                     style = AppType.caption, modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}
