/*
 * Draws a 13-by-7 grid of rounded squares whose colors come from heatTierColor, using each
 * WakeHeatCell's tier and the theme's muted surface color for the empty case.
 */
package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.ui.theme.AppTheme

@Composable
private fun WakeHeatmapCard(cells: List<WakeHeatCell>, accent: Color) {
    val emptyColor = AppTheme.current.surfaceMuted
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(13f / 7f),
    ) {
        val gap = 4.dp.toPx()
        // Twelve gaps separate thirteen columns, so at a gap of 4px a 400px width gives cells of
        // (400 - 48) / 13 ≈ 27.1px; the floor of zero keeps sizes from going negative on very
        // narrow widths.
        val cell = ((size.width - gap * 12) / 13f).coerceAtLeast(0f)
        val corner = CornerRadius(4.dp.toPx(), 4.dp.toPx())
        // 13 week columns of 7 days; cells are stored column by column.
        for (col in 0 until 13) {
            for (row in 0 until 7) {
                // Column 2, row 3 reads index 17; a list shorter than 91 cells leaves the
                // remaining squares at tier 0.
                val tier = cells.getOrNull(col * 7 + row)?.tier ?: 0
                val color = heatTierColor(tier, accent, emptyColor)
                // Rows use the same cell-plus-gap step as columns, so the squares stay square.
                val left = col * (cell + gap)
                val top = row * (cell + gap)
                drawRoundRect(
                    color = color,
                    topLeft = Offset(left, top),
                    size = Size(cell, cell),
                    cornerRadius = corner,
                )
            }
        }
    }
}
