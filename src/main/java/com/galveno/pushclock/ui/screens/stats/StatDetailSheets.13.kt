/*
 * Draws a 200dp-high Canvas bar chart of each bucket's average wake time, plotted as seconds since
 * midnight on a fixed vertical scale, with hour/minute gridline labels and a dashed goal line.
 * Taps are mapped back to a bucket using the same 34dp left margin and equal-width slots used for
 * drawing, and the bucket id goes to onSelect. The caller is expected to pass that id back as
 * selectedId, which highlights the bar and prints its clock time above it. Three shared date
 * formatters follow the chart.
 */
package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
private fun WakeTimeChart(
    buckets: List<WakeTimeBucket>,
    goalMinutes: Int,
    selectedId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val accent = MaterialTheme.colorScheme.primary
    val grid = MaterialTheme.colorScheme.outlineVariant
    val tickStyle = TextStyle(fontSize = AppType.caption.fontSize, color = MaterialTheme.colorScheme.onSurfaceVariant)
    val clockStyle = TextStyle(color = accent, fontWeight = FontWeight.Bold, fontSize = AppType.caption.fontSize)
    // Converts the goal to seconds so it shares the bars' seconds-of-day scale, e.g. 450 minutes
    // becomes 27000.0.
    val goalSecondsD = goalMinutes * 60.0
    val measurer = rememberTextMeasurer()
    val goalLabelText = tr("Goal") + " " + formatClock(goalSecondsD)
    val goalLabelStyle = TextStyle(color = accent.copy(alpha = 0.9f), fontSize = AppType.caption.fontSize, fontWeight = FontWeight.Medium)

    // The axis runs from 6:00 (21600 s) at the bottom to 16:00 (57600 s) at the top, regardless of
    // the data.
    val bottomD = 6 * 3600.0
    val topD = 16 * 3600.0

    androidx.compose.foundation.Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(200.dp)
            .pointerInput(buckets) {
                // pointerInput is keyed on buckets so this handler restarts with the current list.
                // plotLeft must stay equal to the drawing's margin or taps select the wrong bar.
                // Example: width 334px, 5 buckets gives plotW 300, so a tap at x=154 gives rel 0.4
                // and idx 2.
                detectTapGestures { offset ->
                    if (buckets.isEmpty()) return@detectTapGestures
                    val plotLeft = 34.dp.toPx() // leave room for y labels
                    val plotW = size.width - plotLeft
                    if (offset.x < plotLeft) return@detectTapGestures
                    // From here on, size is the bucket count and shadows the pointer area's size.
                    val size = buckets.size
                    val rel = (offset.x - plotLeft) / plotW
                    val idx = (rel * size).toInt().coerceIn(0, size - 1)
                    onSelect(buckets[idx].id)
                }
            },
    ) {
        if (buckets.isEmpty()) return@Canvas
        val plotLeft = 34.dp.toPx()
        val plotW = size.width - plotLeft
        val n = buckets.size
        val slot = plotW / n
        val span = (topD - bottomD).coerceAtLeast(1.0)

        // Linear map from seconds to pixels with bottomD at the canvas bottom and topD at y=0.
        // With height 200px, 11:00 (39600 s) is halfway and lands at y=100.
        fun yOf(v: Double) = (size.height * (1 - (v - bottomD) / span)).toFloat()

        // Four horizontal gridlines with two-line labels.
        for (h in 0..3) {
            // Steps of span/3 (12000 s) give 6:00, 9:20, 12:40 and 16:00.
            val v = bottomD + h * span / 3.0
            val y = yOf(v)
            drawLine(grid, Offset(plotLeft, y), Offset(size.width, y), 1.dp.toPx())
            val (hh, mm) = splitClock(v)
            val top = measurer.measure(AnnotatedString(hh), style = tickStyle)
            val bot = measurer.measure(AnnotatedString(mm), style = tickStyle)
            val totalH = top.size.height + bot.size.height
            // Centers the hour line on the gridline, then clamps so both label lines stay inside
            // the canvas at the top and bottom gridlines.
            val ty = (y - top.size.height / 2f).coerceIn(0f, (size.height - totalH).coerceAtLeast(0f))
            drawText(top, topLeft = Offset(0f, ty))
            drawText(bot, topLeft = Offset(0f, ty + top.size.height))
        }

        // Bars
        val barW = slot * 0.55f
        val corner = CornerRadius(6.dp.toPx(), 6.dp.toPx())
        buckets.forEachIndexed { i, b ->
            val avg = b.avgSecondsOfDay ?: return@forEachIndexed
            // The bar is 55% of its slot, centered by splitting the remaining 45% evenly on both
            // sides.
            val cx = plotLeft + i * slot + (slot - barW) / 2f
            val top = yOf(avg)
            val isSelected = b.id == selectedId
            val path = Path().apply {
                // Only the top corners are rounded, so the bar sits flat on the canvas bottom.
                addRoundRect(
                    RoundRect(
                        rect = androidx.compose.ui.geometry.Rect(cx, top, cx + barW, size.height),
                        topLeft = corner, topRight = corner,
                        bottomLeft = CornerRadius.Zero, bottomRight = CornerRadius.Zero,
                    )
                )
            }
            drawPath(path, color = if (isSelected) accent else accent.copy(alpha = 0.25f))
            if (isSelected) {
                val clk = measurer.measure(AnnotatedString(formatClock(avg)), style = clockStyle)
                // Centers the clock text over the bar, then clamps it so it stays within the
                // canvas width.
                val sx = (cx + barW / 2f - clk.size.width / 2f).coerceAtLeast(0f).coerceAtMost(
                    (size.width - clk.size.width).coerceAtLeast(0f))
                // Places the label 4dp above the bar top, clamped so a tall bar's label is not
                // drawn above the canvas.
                val sy = (top - 4.dp.toPx() - clk.size.height).coerceAtLeast(0f)
                drawText(clk, topLeft = Offset(sx, sy))
            }
        }

        // Goal line
        val gy = yOf(goalSecondsD)
        drawLine(
            color = accent.copy(alpha = 0.7f),
            start = Offset(plotLeft, gy), end = Offset(size.width, gy),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
        )
        val gLabel = measurer.measure(
            AnnotatedString(goalLabelText),
            style = goalLabelStyle,
        )
        // Right-aligns the goal label and places it 2dp above the dashed line, clamped at the top
        // edge.
        drawText(gLabel, topLeft = Offset(size.width - gLabel.size.width, (gy - 2.dp.toPx() - gLabel.size.height).coerceAtLeast(0f)))
    }
}

/**
 * The locale is fixed from Locale.getDefault() when these formatters are first initialized.
 */
private val wakeLongDateFmt = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
private val wakeShortDateFmt = SimpleDateFormat("MMM d", Locale.getDefault())
private val wakeMonthYearFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
