/*
 * Builds a sheet that totals wakes over a stats period and charts them per bucket, with one bucket
 * selectable for a caption. WakeCountSheet holds the selected bucket id. It passes the id to
 * WakeCountChart and gets changes back through onSelect. The chart draws the grid and bars on a
 * Canvas and puts labels and tap areas in a Row below it. Both the Canvas box and the Row scroll
 * with the same scroll state, so they move together.
 */
package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ── Wakes ─────────────────────────────────────────────────────────────────────

private val wakeLongDateFmt = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
private val wakeShortDateFmt = SimpleDateFormat("MMM d", Locale.getDefault())
private val wakeMonthYearFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

@Composable
fun WakeCountSheet(period: StatsPeriod, buckets: List<WakeCountBucket>) {
    val total = buckets.sumOf { it.count }
    // Keyed on period and buckets, so a new period or a new list resets the selection. For WEEK
    // the start is the bucket whose dateMillis equals today's start, else the last bucket, else ""
    // when the list is empty. Other periods start with "", so no bar is highlighted and no caption
    // shows.
    var selectedId by remember(period, buckets) {
        val initial = if (period == StatsPeriod.WEEK) {
            val todayStart = todayStartMillis()
            buckets.firstOrNull { it.dateMillis == todayStart }?.id ?: buckets.lastOrNull()?.id ?: ""
        } else {
            ""
        }
        mutableStateOf(initial)
    }
    // Null when selectedId is "" or matches no bucket, which hides the caption below.
    val selectedBucket = buckets.firstOrNull { it.id == selectedId }

    DetailScreen(
        hero = buildAnnotatedString {
            append(wakeCountFormatTotal(total))
            append(" ")
            withStyle(SpanStyle(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Normal
            )) {
                append(wakeCountHeroSuffix(period))
            }
        },
        subtitle = wakeCountSubtitle(period, buckets),
        accent = MaterialTheme.colorScheme.secondary
    ) {
        DetailCard(title = "Wakes per ${wakeCountBucketWord(period)}") {
            WakeCountChart(
                buckets = buckets,
                selectedId = selectedId,
                onSelect = { selectedId = it },
                accent = MaterialTheme.colorScheme.secondary
            )
            if (selectedBucket != null) {
                Spacer(Modifier.height(10.dp))
                WakeCountChartCaption(period, selectedBucket, MaterialTheme.colorScheme.secondary)
            }
        }
        // The chart is still drawn when total is 0, but each bar is skipped because every count is
        // 0, so only the grid and labels show above this note.
        if (total == 0) {
            Text(
                text = tr("No missions in this period yet."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.body
            )
        }
    }
}

@Composable
private fun WakeCountChart(
    buckets: List<WakeCountBucket>,
    selectedId: String,
    onSelect: (String) -> Unit,
    accent: Color
) {
    // An empty list draws nothing at all, not even the grid.
    if (buckets.isEmpty()) return

    // Clamping to at least 1 keeps yStep at 1 or more, so yMax is never 0 and yOf never divides by
    // zero.
    val maxCount = remember(buckets) { buckets.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1 }
    // Four grid lines at 0, step, 2·step and 3·step; the top one sits at the chart's top edge.
    val yStep = (maxCount + 2) / 3
    // yMax rounds maxCount up to a multiple of 3. For example, maxCount 7 gives yStep 3, yMax 9
    // and lines at 0, 3, 6 and 9. maxCount 9 also gives yMax 9, so the tallest bar reaches the top
    // edge.
    val yMax = (yStep * 3).toDouble()
    // Each bucket gets 34dp, and the 24dp axis strip is taken out of this width. With 30 buckets
    // the content is 1020dp, wider than most screens, which is why both rows scroll.
    val chartContentDp = (buckets.size * 34).dp
    val chartHeight = 160.dp
    val barColor = accent
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val axisLabelStyle = TextStyle(
        fontFamily = AppType.monoFamily,
        fontSize = 11.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    val valueStyle = TextStyle(
        fontFamily = AppType.monoFamily,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = accent,
    )
    val measurer = rememberTextMeasurer()
    val scrollState = rememberScrollState()
    val density = LocalDensity.current

    // Keyed on buckets only, so this runs on first composition and on a new list, but not on taps.
    // It reads selectedId as it is at that moment.
    LaunchedEffect(buckets) {
        val selectedIndex = buckets.indexOfFirst { it.id == selectedId }
        if (selectedIndex >= 0) {
            // Finds the centre of the selected slot. With 7 buckets the content is 238dp, so index
            // 6 lands at 24 + 214 × 6.5 / 7 ≈ 222.7dp.
            val targetX = 24.dp + (chartContentDp - 24.dp) * (selectedIndex + 0.5f) / buckets.size
            val targetPx = with(density) { targetX.toPx() }
            // Subtracting half the viewport centres the slot on screen, and the clamp at 0 stops
            // early slots from asking for a negative scroll.
            scrollState.animateScrollTo((targetPx - scrollState.viewportSize / 2f).coerceAtLeast(0f).toInt())
        }
    }

    Column(Modifier.fillMaxWidth()) {
        // ── Scrollable chart area ─────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(chartHeight)
                .horizontalScroll(scrollState)
        ) {
            Canvas(
                Modifier
                    .width(chartContentDp)
                    .height(chartHeight)
            ) {
                val count = buckets.size
                // Guards the division by count when computing slot below.
                if (count == 0) return@Canvas

                // Maps a value to its Y position, 0 at the bottom and maxValue at the top.
                fun yOf(maxValue: Double, value: Double): Float =
                    (size.height * (1.0 - value / maxValue)).toFloat()

                // Horizontal grid lines (full width) with their values on the left
                val axisLeft = 24.dp.toPx()
                for (i in 0 until 4) {
                    val v = yStep * i
                    val y = yOf(yMax, v.toDouble())
                    drawLine(
                        gridColor, Offset(axisLeft, y),
                        Offset(size.width, y), strokeWidth = 1.dp.toPx()
                    )
                    val t = measurer.measure(AnnotatedString(v.toString()), axisLabelStyle)
                    // Centres the label on its grid line, then clamps it inside the canvas.
                    // Without the clamp, the label for the bottom line (y = height) and the top
                    // line (y = 0) would be half cut off.
                    val textY = (y - t.size.height / 2f).coerceIn(0f, (size.height - t.size.height).coerceAtLeast(0f))
                    drawText(t, topLeft = Offset(0f, textY))
                }

                val slot = (size.width - axisLeft) / count.toFloat()
                // A bar fills 55% of its slot, and the next line centres it with (slot − bw) / 2
                // of padding on each side.
                val bw = slot * 0.55f
                val radius = CornerRadius(6.dp.toPx(), 6.dp.toPx())

                buckets.forEachIndexed { i, bucket ->
                    val isSelected = bucket.id == selectedId
                    val left = axisLeft + i * slot + (slot - bw) / 2f

                    // Zero-count buckets draw no bar, but if one is selected it still gets its "0"
                    // label.
                    if (bucket.count > 0) {
                        val top = yOf(yMax, bucket.count.toDouble())
                        val path = Path().apply {
                            // Only the top corners are rounded, and the bottom sits flat on the
                            // baseline at size.height.
                            addRoundRect(
                                RoundRect(
                                    rect = Rect(
                                        left = left,
                                        top = top,
                                        right = left + bw,
                                        bottom = size.height
                                    ),
                                    topLeft = radius,
                                    topRight = radius
                                )
                            )
                        }
                        // Unselected bars are drawn at 45% alpha, so the selected bar stands out
                        // at full colour.
                        drawPath(path, if (isSelected) barColor else barColor.copy(alpha = 0.45f))
                    }

                    // Value label for selected bar
                    if (isSelected) {
                        val topY = yOf(yMax, bucket.count.toDouble())
                        val t = measurer.measure(
                            AnnotatedString(bucket.count.toString()),
                            valueStyle
                        )
                        // Centres the value over the bar, then clamps it so that labels on the
                        // first and last bars stay inside the canvas.
                        val textX = (left + bw / 2f - t.size.width / 2f)
                            .coerceAtLeast(0f)
                            .coerceAtMost((size.width - t.size.width.toFloat()).coerceAtLeast(0f))
                        // Places the value 4dp above the bar top. For a bar at full height the
                        // clamp to 0 draws the label at the top edge, overlapping the bar.
                        val textY = (topY - 4.dp.toPx() - t.size.height.toFloat()).coerceAtLeast(0f)
                        drawText(t, topLeft = Offset(textX, textY))
                    }
                }
            }

        }

        Spacer(Modifier.height(4.dp))

        // ── X-axis labels + tap hit areas ─────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .horizontalScroll(scrollState),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses the same width as the Canvas. The 24dp spacer plus equal weights give each box
            // (content − 24dp) / count, which is exactly the Canvas slot, so labels and tap areas
            // line up under their bars.
            Row(Modifier.requiredWidth(chartContentDp)) {
                Spacer(Modifier.width(24.dp))
                buckets.forEach { bucket ->
                    val isSelected = bucket.id == selectedId
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(16.dp)
                            .clickable { onSelect(bucket.id) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = bucket.label,
                            textAlign = TextAlign.Center,
                            color = if (isSelected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = AppType.monoFamily,
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }
    }
}
