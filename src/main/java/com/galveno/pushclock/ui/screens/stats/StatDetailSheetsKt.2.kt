package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import kotlin.math.max
import kotlin.math.min

@Composable
private fun WakeTimeChart(
    buckets: List<WakeTimeBucket>,
    goalSeconds: Double,
    accent: Color,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    val elevatedFill = MaterialTheme.colorScheme.onSurfaceVariant
    val background = AppTheme.current.elevatedFill
    val measurer = rememberTextMeasurer()
    val axisStyle = AppType.label.copy(
        fontSize = 10.sp,
        fontWeight = FontWeight.Normal,
        color = elevatedFill.copy(alpha = 0.8f),
    )
    val goalLabelStyle = AppType.label.copy(
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        color = accent,
        letterSpacing = 0.8.sp,
    )
    val goalText = tr("GOAL")
    val tooltipTitleStyle = AppType.label.copy(color = accent)
    val values = buckets.mapNotNull { it.avgSecondsOfDay }
    // With no averaged bucket the range collapses onto the goal. The padding still leaves yMax -
    // yMin at 960 seconds or more, so y() never divides by zero.
    val rawMin = values.minOrNull() ?: goalSeconds
    val rawMax = values.maxOrNull() ?: goalSeconds
    // Pad the visible range by 9 minutes below and 7 minutes above.
    val yMin = min(rawMin, goalSeconds) - 540.0
    val yMax = max(rawMax, goalSeconds) + 420.0
    Column(Modifier.fillMaxWidth()) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(168.dp)
                .pointerInput(buckets, selectedId) {
                    detectTapGestures { tap ->
                        val leftPad = 34.dp.toPx()
                        if (buckets.isEmpty() || size.width <= leftPad) return@detectTapGestures
                        val bar = (size.width - leftPad) / buckets.size
                        // Uses the same slot width as the drawing. For example, with 34 px
                        // padding, 334 px width and 5 buckets, each slot is 60 px, so a tap at x =
                        // 200 gives 2.77 and selects index 2. Taps past the last slot give null.
                        val selected = buckets.getOrNull(((tap.x - leftPad) / bar).toInt())
                        // Tapping the selected bucket, or a bucket without an average, clears the
                        // selection.
                        onSelect(if (selected?.avgSecondsOfDay == null || selected.id == selectedId) null else selected.id)
                    }
                },
        ) {
            val leftPad = 34.dp.toPx()
            val bottomPad = 24.dp.toPx()
            val topPad = 14.dp.toPx()
            val chartW = size.width - leftPad
            val chartH = size.height - bottomPad - topPad
            if (buckets.isEmpty() || chartW <= 0f) return@Canvas

            // Maps a time of day in seconds to a y coordinate inside the chart area.
            fun y(value: Double): Float = topPad + chartH * (1f - ((value - yMin) / (yMax - yMin)).toFloat())
            for (tick in 0..3) {
                val lineY = topPad + chartH * tick / 3f
                drawLine(elevatedFill.copy(alpha = 0.13f), Offset(leftPad, lineY), Offset(size.width, lineY), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 12.dp.toPx())))
            }
            // Labels mark the bottom, the middle and the top of the range.
            for (tick in listOf(yMin.toInt(), ((yMin + yMax) / 2).toInt(), yMax.toInt())) {
                val layout = measurer.measure(formatTimeOfDayHhMm(tick), axisStyle)
                drawText(layout, topLeft = Offset(leftPad - layout.size.width - 6.dp.toPx(), y(tick.toDouble()) - layout.size.height / 2f))
            }
            drawLine(accent.copy(alpha = 0.5f), Offset(leftPad, y(goalSeconds)), Offset(size.width, y(goalSeconds)), strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 8.dp.toPx())))
            val goalLayout = measurer.measure(goalText, goalLabelStyle)
            drawText(
                goalLayout,
                topLeft = Offset(
                    leftPad + chartW - goalLayout.size.width - 6.dp.toPx(),
                    (y(goalSeconds) - goalLayout.size.height - 8.dp.toPx()).coerceAtLeast(topPad),
                ),
            )
            val slot = chartW / buckets.size
            val points = buckets.mapIndexed { index, bucket ->
                val center = leftPad + slot * (index + 0.5f)
                bucket.avgSecondsOfDay?.let { Offset(center, y(it)) }
            }
            // Only a bucket that has an average can produce a selected point.
            val selectedPoint = points.withIndex().firstNotNullOfOrNull { (index, point) ->
                point?.takeIf { buckets[index].id == selectedId }
            }
            // Drawn before the circles so the dots stay on top of the guide.
            selectedPoint?.let { point ->
                drawLine(
                    accent.copy(alpha = 0.35f),
                    Offset(point.x, topPad),
                    Offset(point.x, topPad + chartH),
                    strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 10.dp.toPx())),
                )
            }
            points.forEachIndexed { index, point ->
                val value = buckets[index].avgSecondsOfDay ?: return@forEachIndexed
                if (point == null) return@forEachIndexed
                drawCircle(
                    color = accent,
                    radius = (if (buckets[index].id == selectedId) 13.dp else 10.dp).toPx() / 2f,
                    center = point,
                )
                if (buckets[index].id == selectedId) {
                    val layout = measurer.measure(formatTimeOfDayHhMm(value.toInt()), tooltipTitleStyle)
                    val tipW = layout.size.width + 18.dp.toPx()
                    val tipH = layout.size.height + 10.dp.toPx()
                    // Clamps the tooltip centre to 10dp inside the chart edges.
                    val center = point.x.coerceIn(leftPad + 10.dp.toPx(), leftPad + chartW - 10.dp.toPx())
                    val tipX = center - tipW / 2f
                    // Keeps the tooltip from rising above the chart's top padding.
                    val tipY = (point.y - tipH - 10.dp.toPx()).coerceAtLeast(topPad + 4.dp.toPx())
                    // Fill first, then outline, so the border stays visible.
                    drawRoundRect(background, Offset(tipX, tipY), Size(tipW, tipH), CornerRadius(8f), style = Fill)
                    drawRoundRect(accent.copy(alpha = 0.6f), Offset(tipX, tipY), Size(tipW, tipH), CornerRadius(8f), style = Stroke(1f))
                    drawText(layout, topLeft = Offset(tipX + 9.dp.toPx(), tipY + 5.dp.toPx()))
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 34.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives each label one equal slot, matching the canvas slot centres.
            buckets.forEach { bucket ->
                Text(
                    bucket.label,
                    Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = AppType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                    color = elevatedFill,
                )
            }
        }
    }
}
