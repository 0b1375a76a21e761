package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface

// Card showing the average wake time for each day of the week, plus a weekday/weekend summary.
@Composable
private fun WakeWeekdayCard(completions: Map<String, Double>, accent: Color) {
    // Bucket completions by weekday, averaging wake times.
    val avg = remember(completions) { averageWakeSecondsByWeekday(completions) }
    val weekdaySum = mutableListOf<Double>()
    // Day numbers run 1 = Sunday to 7 = Saturday, so index w - 1 addresses avg; 2..6 picks Monday
    // to Friday (indices 1..5). Days with no data are skipped rather than counted as zero.
    for (w in listOf(2, 3, 4, 5, 6)) { val v = avg[w - 1]; if (v != null) weekdaySum += v }
    val weekdayAvg = meanOf(weekdaySum)
    // Sunday (index 0) and Saturday (index 6) form the weekend.
    val weekendSum = listOf(1, 7).mapNotNull { avg[it - 1] }
    val weekendAvg = meanOf(weekendSum)

    Column(modifier = Modifier.fillMaxWidth().cardSurface().padding(16.dp)) {
        Text(tr("AVERAGE BY DAY OF WEEK"), style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 0.8.sp)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Labels are matched to avg by position, Sunday first, so avg must hold exactly seven
            // entries in that order; more would overrun this list.
            val labels = listOf("S","M","T","W","T","F","S")
            avg.forEachIndexed { i, secs ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(labels[i], style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
                    // Null means that weekday has no completions, so a dash placeholder is drawn
                    // instead.
                    if (secs != null) {
                        val (main, sub) = splitClock(secs)
                        Column(
                            Modifier.fillMaxWidth().padding(top = 6.dp).background(accent.copy(alpha = 0.12f), RoundedCornerShape(8.dp)).padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Held to one line so the time cannot wrap inside the narrow
                            // one-seventh-width column.
                            Text(main, style = AppType.label, color = accent, maxLines = 1)
                            Text(sub, style = AppType.label.copy(fontSize = 9.sp), color = accent)
                        }
                    } else {
                        Box(Modifier.fillMaxWidth().padding(top = 6.dp).background(AppTheme.current.elevatedFill, RoundedCornerShape(8.dp)).padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                            Text("—", style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
        // A null summary hides the whole hint row.
        val summary = wakeWeekdaySummary(weekdayAvg, weekendAvg)
        if (summary != null) {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                // No content description is given because the text beside the icon carries the
                // meaning.
                Icon(Icons.Outlined.Info, null, tint = accent, modifier = Modifier.padding(top = 2.dp).size(15.dp))
                Text(summary, style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f).padding(start = 8.dp))
            }
        }
    }
}
