/*
 * Shows the wake-up history as a full-screen dialog with a table of date, wake-up time,
 * dismiss-method badge and goal result. HistoryView turns the goal hour and minute into seconds
 * since midnight once and passes that number to each HistoryRow. Each row converts its entry's
 * timestamp into seconds into the day and compares the two. The header row and the data rows use
 * the same column widths and padding, so they stay aligned only while both are changed together.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.galveno.pushclock.data.CompletionEntry
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.ui.components.MissionIcon
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.getThemedAccent

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Both formatters are file-level and read the default locale once, when the file is first loaded.
 * This one prints month/day/two-digit-year with no leading zeros.
 */
private val dateFormat = SimpleDateFormat("M/d/yy", Locale.getDefault())
/**
 * Uses a 12-hour clock with an AM/PM marker, and the marker text comes from the locale captured at
 * load.
 */
private val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())

/** Wake up Times table. */
@Composable
fun HistoryView(
    entries: List<CompletionEntry>,
    goalHour: Int,
    goalMinute: Int,
    onDismiss: () -> Unit,
) {
    // Seconds since midnight, for example 6:30 gives 6*3600 + 30*60 = 23400, the same scale
    // HistoryRow computes per entry.
    val goalSecs = goalHour * 3600 + goalMinute * 60
    // Turning off the platform default width lets the Surface fill the screen. onDismiss handles
    // both back/outside dismissal and the close button.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = AppTheme.current.surface) {
            Column(
                modifier = Modifier.fillMaxSize().padding(top = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        tr("Wake up Times"),
                        modifier = Modifier.weight(1f).padding(start = 12.dp),
                        style = AppType.heading,
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, tr("Close"),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Header row.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The widths 70, 86, weight 1 and 54 dp match the cells in HistoryRow, so a
                    // change here must be repeated there or the headers drift.
                    HeaderCell(tr("Date"), Modifier.width(70.dp), TextAlign.Start)
                    HeaderCell(tr("Wake up"), Modifier.width(86.dp), TextAlign.Center)
                    HeaderCell(tr("Method"), Modifier.weight(1f), TextAlign.Center)
                    HeaderCell(tr("Goal"), Modifier.width(54.dp), TextAlign.End)
                }

                // With no entries, a centered message fills the space below the header instead of
                // the list.
                if (entries.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(tr("No wake-ups logged yet"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows appear in the list's own order, since nothing here sorts or filters
                        // them.
                        items(entries) { entry -> HistoryRow(entry, goalSecs) }
                    }
                }
            }
        }
    }
}

@Composable
private fun HeaderCell(text: String, modifier: Modifier, align: TextAlign) {
    Text(
        text,
        modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        textAlign = align,
        style = AppType.label,
    )
}

@Composable
private fun HistoryRow(entry: CompletionEntry, goalSecs: Int) {
    // Multiplying by 1000.0 gives milliseconds as a Double, and toLong drops any fractional
    // millisecond.
    val date = Date((entry.wakeUpEpochSeconds * 1000.0).toLong())
    // Calendar.getInstance uses the device's default time zone, so the hour shown and the goal
    // check depend on the zone in effect when the row is drawn.
    val cal = Calendar.getInstance().apply { time = date }
    val secondsIntoDay = cal.get(Calendar.HOUR_OF_DAY) * 3600 +
        cal.get(Calendar.MINUTE) * 60 +
        cal.get(Calendar.SECOND)
    // Only the time of day is compared, and the check is inclusive: against 23400, a wake at
    // 6:30:00 (23400) is met and 6:30:01 (23401) is missed. A wake at 0:15 (900) also counts as
    // met, because the date is ignored.
    val goalMet = secondsIntoDay <= goalSecs
    // The looked-up method supplies the icon, the label and the accent color. The accent is used
    // at 16% alpha for the badge background and at full strength for the text.
    val m = DismissMethods.byId(entry.methodId)

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(dateFormat.format(date), Modifier.width(70.dp), style = AppType.stat(14.sp, FontWeight.Normal))
        Text(timeFormat.format(date), Modifier.width(86.dp),
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = AppType.subtext)
        // Method badge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(getThemedAccent(m).copy(alpha = 0.16f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                MissionIcon(m, 24.dp)
                // maxLines = 1 keeps the badge a single line inside the weighted middle column.
                Text(tr(m.label), color = getThemedAccent(m), maxLines = 1,
                    style = AppType.label)
            }
        }
        // The icon is right-aligned in a 54 dp box to sit under the End-aligned "Goal" header.
        Box(Modifier.width(54.dp), contentAlignment = Alignment.CenterEnd) {
            if (goalMet) Icon(Icons.Filled.CheckCircle, tr("Goal met"),
                tint = AppTheme.current.success)
            else Icon(Icons.Filled.Cancel, tr("Goal missed"),
                tint = AppTheme.current.danger)
        }
    }
}
