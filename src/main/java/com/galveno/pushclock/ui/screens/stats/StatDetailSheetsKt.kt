package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface

// Wake-streak card: a tinted icon with its label, then the day count.
@Composable
private fun WakeStreakCard(
    icon: ImageVector,
    iconTint: Color,
    label: String,
    value: Int,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so size or weight from the caller wraps the card
    // surface. The 16dp padding comes after cardSurface, so it insets the content inside the card.
    Column(
        modifier = modifier
            .cardSurface()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The label text beside it carries the meaning, so the icon needs no content
            // description.
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = iconTint)
            Text(
                tr(label),
                style = AppType.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.8.sp,
            )
        }
        // Bottom alignment sets the small unit caption on the same bottom edge as the larger
        // number. The caption's 3dp bottom padding then raises it slightly off that edge.
        Row(
            modifier = Modifier.padding(top = 6.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(value.toString(), style = AppType.stat(26.sp, FontWeight.Bold))
            Text(
                tr("days"),
                style = AppType.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 4.dp, bottom = 3.dp),
            )
        }
    }
}
