package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType

// Private composables from the stats detail sheets: one draws a proportional
// bar segment with its percentage label, and the other draws a legend entry
// with a colour swatch, a name and a percentage.

@Composable
private fun DistributionSegment(width: Dp, color: Color, percent: Int) {
    // A zero or negative width emits nothing, so a category with no share leaves no sliver in the
    // bar.
    if (width <= 0.dp) return
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        // The percentage only fits on segments wider than 32dp.
        if (width > 32.dp) {
            // maxLines = 1 keeps the label from wrapping inside a narrow segment.
            Text("$percent%", color = Color.White, maxLines = 1, style = AppType.label)
        }
    }
}

@Composable
private fun DistributionLegend(
    color: Color,
    label: String,
    percent: Int,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The swatch uses the same colour as the matching bar segment, tying each entry to its
            // slice.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
            // One line only, so every legend entry has the same height.
            Text(
                tr(label),
                style = AppType.label.copy(fontWeight = FontWeight.Normal),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        // The percentage is printed as given, with no clamping, so any value outside 0–100 shows
        // unchanged.
        Text(
            "$percent%",
            style = AppType.stat(15.sp, FontWeight.Bold),
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
