package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Locale.getDefault() is read once, when these formatters are first initialized, so a later locale
 * change does not reach them.
 */
private val wakeLongDateFmt = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
private val wakeShortDateFmt = SimpleDateFormat("MMM d", Locale.getDefault())
private val wakeMonthYearFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

internal fun DrawScope.drawResponseTimeChart(
    buckets: List<ResponseTimeBucket>,
    yTicks: List<Number>,
    accent: Color,
    measurer: TextMeasurer,
    targetLabel: String,
    targetStyle: TextStyle,
    gridColor: Color,
    tickLabelStyle: TextStyle,
    yMax: Double,
    selectedId: String?,
    monoStyle: TextStyle,
) {
    if (buckets.isEmpty()) return
    // Maps seconds to y with 0 s on the bottom edge and yMax on the top edge, e.g. height 200 and
    // yMax 240 put 120 s at y 100.
    fun yOf(seconds: Double): Float =
        (size.height * (1.0 - (seconds / yMax))).toFloat()
    // Time axis on the left.
    val leftAxis = 30.dp.toPx()
    yTicks.forEach { tick ->
        val s = tick.toDouble()
        val y = yOf(s)
        drawLine(gridColor, Offset(leftAxis, y), Offset(size.width, y),
            strokeWidth = 1.dp.toPx())
        val label = measurer.measure(AnnotatedString(mmss(s)), tickLabelStyle)
        // Keeps edge tick labels inside the canvas; the coerceAtLeast stops coerceIn from getting
        // an empty range, which throws, when a label is taller than the canvas.
        val ly = (y - label.size.height / 2f)
            .coerceIn(0f, (size.height - label.size.height).coerceAtLeast(0f))
        drawText(label, topLeft = Offset(0f, ly))
    }
    val n = buckets.size
    // Every bucket gets an equal slot right of the axis, e.g. 300 px across 6 buckets is 50 px per
    // slot, a 27.5 px bar and 11.25 px of padding each side.
    val slot = (size.width - leftAxis) / n
    val barW = slot * 0.55f
    val corner = CornerRadius(6.dp.toPx(), 6.dp.toPx())
    buckets.forEachIndexed { i, b ->
        val sec = b.seconds ?: return@forEachIndexed
        val left = leftAxis + i * slot + (slot - barW) / 2f
        val top = yOf(sec)
        val isSelected = b.id == selectedId
        // Only the top corners are rounded, so the bar sits flat on the baseline.
        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(left, top, left + barW, size.height),
                    topLeft = corner,
                    topRight = corner,
                )
            )
        }
        drawPath(path, color = if (isSelected) accent else accent.copy(alpha = 0.25f))
        if (isSelected) {
            val label = measurer.measure(
                AnnotatedString(mmss(sec)),
                monoStyle,
            )
            // Center the callout above the selected bar, clamped to the panel.
            val x = (left + barW / 2f - label.size.width / 2f)
                .coerceAtLeast(0f)
                .coerceAtMost((size.width - label.size.width).coerceAtLeast(0f))
            // Sits 4 dp above the bar top, clamped so a bar near yMax keeps its label on screen.
            val y = (top - 4.dp.toPx() - label.size.height)
                .coerceAtLeast(0f)
            drawText(label, topLeft = Offset(x, y))
        }
    }

    // Slow reference line at 120 s.
    val slowY = yOf(120.0)
    // Drawn after the bars so the dashed line stays visible over them.
    drawLine(
        color = accent.copy(alpha = 0.7f),
        start = Offset(leftAxis, slowY),
        end = Offset(size.width, slowY),
        strokeWidth = 1.5.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
            0f,
        ),
    )
    val target = measurer.measure(
        AnnotatedString(targetLabel),
        targetStyle,
    )
    // Right-aligned just above the line, clamped to the top edge.
    drawText(
        target,
        topLeft = Offset(
            x = size.width - target.size.width,
            y = (slowY - 2.dp.toPx() - target.size.height).coerceAtLeast(0f),
        ),
    )
}

@Composable
private fun ResponseChartCaption(
    period: StatsPeriod,
    selected: ResponseTimeBucket?,
    fastest: ResponseSession?,
    slowest: ResponseSession?,
    accent: Color,
) {
    val boldAccent = SpanStyle(color = accent, fontWeight = FontWeight.Bold)
    val annotated = buildAnnotatedString {
        val sel = selected
        val secs = sel?.seconds
        // A selected bucket with no time falls through to the fastest/slowest summary.
        if (sel != null && secs != null) {
            append(responseLongLabel(period, sel))
            append(": ")
            withStyle(boldAccent) { append(mmss(secs)) }
        } else if (fastest != null && slowest != null) {
            append(tr("Fastest: "))
            withStyle(boldAccent) { append(mmss(fastest.seconds)) }
            append(" (" + wakeLongDateFmt.format(Date(fastest.dayMillis)) + ") · slowest ")
            append(mmss(slowest.seconds))
            append(" (" + wakeLongDateFmt.format(Date(slowest.dayMillis)) + ").")
        } else {
            append(tr("No response times logged yet. Tap a bar to inspect."))
        }
    }
    Text(
        text = annotated,
        style = AppType.caption,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

private fun responseLongLabel(period: StatsPeriod, b: ResponseTimeBucket): String {
    return when (period) {
        StatsPeriod.WEEK -> wakeLongDateFmt.format(Date(b.dateMillis))
        StatsPeriod.MONTH -> {
            val start = wakeShortDateFmt.format(Date(b.dateMillis))
            val cal = Calendar.getInstance().apply { timeInMillis = b.dateMillis }
            // A month bucket is shown as seven days, start plus 6 inclusive; Calendar carries
            // across month ends, e.g. Jan 29 gives "Jan 29–Feb 4".
            cal.add(Calendar.DAY_OF_YEAR, 6)
            val end = wakeShortDateFmt.format(cal.time)
            "$start–$end"
        }
        StatsPeriod.YEAR -> wakeMonthYearFmt.format(Date(b.dateMillis))
        // The bucket's own label is shown as is.
        StatsPeriod.ALL -> b.label
    }
}
