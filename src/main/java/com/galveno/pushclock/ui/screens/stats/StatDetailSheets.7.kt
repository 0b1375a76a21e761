package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface

private val HEATMAP_GRID_HEIGHT = 178.dp

/** Wake heatmap over the last 13 weeks with an on-time count and a Less/More legend.
 *  Caption is "X on-time / N", where N counts days that are neither future nor before install. */
@Composable
private fun WakeHeatmapCard(cells: List<WakeHeatCell>, accent: Color) {
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val emptyFill = AppTheme.current.elevatedFill
    // Tiers 2 and 3 count as on-time, the top two of the four legend steps.
    val onTime = cells.count { it.tier >= 2 }
    val playedScheduled = cells.count { !it.isFuture && !it.isBeforeInstall }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(16.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = tr("LAST 13 WEEKS"),
                style = AppType.label,
                color = labelColor,
                letterSpacing = 0.8.sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "$onTime " + tr("on-time") + " / $playedScheduled",
                style = AppType.label.copy(fontWeight = FontWeight.Normal),
                color = labelColor,
            )
        }
        Box(Modifier.height(12.dp))
        // Remember the draw lambda keyed on the cells and colors.
        val drawGrid: DrawScope.() -> Unit = remember(cells, accent, emptyFill) {
            {
                // The 13 columns by 7 rows must match the "LAST 13 WEEKS" caption.
                val cols = 13
                val rows = 7
                val gap = 4.dp.toPx()
                val w = (size.width - gap * (cols - 1)) / cols
                val h = (size.height - gap * (rows - 1)) / rows
                // Squares use the smaller side so they stay square. Example: a 328 px by 178 px
                // canvas gives w = (328 - 48) / 13 ≈ 21.5 and h = (178 - 24) / 7 = 22, so cell =
                // 21.5. Spare space is left at the right or bottom.
                val cell = minOf(w, h)
                val radius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
                for (col in 0 until cols) {
                    for (row in 0 until rows) {
                        // Cells are read column-major: index = col * 7 + row, so each column holds
                        // 7 consecutive cells and index 0 is the top-left square. With 91 cells
                        // the last one lands bottom-right, under "Today".
                        val cellIndex = col * rows + row
                        // A list shorter than 91 leaves the remaining squares in the tier-0 empty
                        // fill, and entries past 91 are never drawn. An empty list gives a blank
                        // grid and a "0 on-time / 0" caption.
                        val tier = cells.getOrNull(cellIndex)?.tier ?: 0
                        drawRoundRect(
                            color = heatTierColor(tier, accent, emptyFill),
                            topLeft = Offset(col * (cell + gap), row * (cell + gap)),
                            size = Size(cell, cell),
                            cornerRadius = radius,
                        )
                    }
                }
            }
        }
        Canvas(modifier = Modifier
            .fillMaxWidth()
            .height(HEATMAP_GRID_HEIGHT), onDraw = drawGrid)
        Box(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("13 weeks ago"), style = AppType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal), color = labelColor.copy(alpha = 0.7f), modifier = Modifier.weight(1f))
            // The legend calls the same heatTierColor as the grid, so swatches match cells. The
            // equal weights on both end labels keep it centered.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Less"), style = AppType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal), color = labelColor)
                (0..3).forEach { tier ->
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .background(heatTierColor(tier, accent, emptyFill), RoundedCornerShape(3.dp)),
                    )
                }
                Text(tr("More"), style = AppType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal), color = labelColor)
            }
            Text(tr("Today"), style = AppType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal), color = labelColor.copy(alpha = 0.7f), modifier = Modifier.weight(1f), textAlign = TextAlign.End)
        }
    }
}
