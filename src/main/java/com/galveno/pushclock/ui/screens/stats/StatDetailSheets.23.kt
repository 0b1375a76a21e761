package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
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
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.Spacing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ============================================================================
// Response time
//
// The personal-best card shows the session's time from alarm to first
// push-up together with the date it was set.
// ============================================================================

val wakeShortDateFmt = SimpleDateFormat("MMM d", Locale.getDefault())

@Composable
private fun ResponsePersonalBestCard(session: ResponseSession?, accent: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(42.dp)
                .background(accent.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description, so screen readers rely on the title text.
            Icon(Icons.Filled.EmojiEvents, null, Modifier.size(18.dp), tint = accent)
        }
        // The weight lets the labels take the free width and keeps the time column flush at the
        // end.
        Column(Modifier.weight(1f).padding(start = Spacing.md)) {
            Text(
                tr("PERSONAL BEST"),
                style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.8.sp,
            )
            Text(
                tr("From alarm to first push-up"),
                style = AppType.caption,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                session?.seconds?.let { mmss(it) } ?: "\u2014",
                style = AppType.stat(22.sp, FontWeight.Bold),
                color = accent,
            )
            // The date line appears only when a record exists, so the empty state shows the dash
            // alone.
            if (session != null) {
                Text(
                    wakeShortDateFmt.format(Date(session.dayMillis)),
                    style = AppType.label.copy(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

private fun allResponseSessions(responses: Map<String, Double>): List<ResponseSession> =
    responses.mapNotNull { (day, sec) ->
        val ms = dayKeyToMillis(day)
        // Keys for which dayKeyToMillis returns 0 and times that are zero or negative are dropped,
        // so every session kept has a real day and a positive time. The result follows the map's
        // iteration order.
        if (ms != 0L && sec > 0) ResponseSession(ms, sec) else null
    }
