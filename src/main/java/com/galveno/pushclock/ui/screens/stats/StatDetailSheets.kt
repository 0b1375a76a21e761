/*
 * Builds three full-screen statistics dialogs from a CompletionStore: total wakes, average wake
 * time and average response time. Each turns the store's day-keyed maps into chart buckets, period
 * averages, a heatmap and summary cards. Each sheet keeps the chosen StatsPeriod and the selected
 * bar id in Compose state, recomputes its buckets through remember when the period or the store
 * data change, and clears the selection whenever the period tab changes. Bucket builders step a
 * local-midnight Calendar back from today and look entries up by "yyyy-MM-dd" keys, or by
 * "yyyy-MM" and "yyyy-" prefixes for months and years, so every lookup depends on the shared
 * Locale.US key formatters. Completion values are epoch seconds reduced to local seconds since
 * midnight, while response values are durations in seconds. Charts draw on a Canvas and map taps
 * back to buckets with the same left gutter the drawing uses, and StatSheet and PeriodTabs give
 * all three sheets one frame and period switcher.
 */
package com.galveno.pushclock.ui.screens.stats

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.data.CompletionStore
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.share.ShareCard
import com.galveno.pushclock.ui.share.ShareCardContent
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val Yellow @Composable get() = AppTheme.current.goldBright
private val Purple @Composable get() = AppTheme.current.success
private val Blue @Composable get() = AppTheme.current.freeze

// ---- Total Wakes ---------------------------------------------------------

private const val HEATMAP_COLUMNS = 13
/**
 * Fixed height of the heatmap canvas; with 7 rows and 4dp gaps each row gets (178 - 24) / 7 =
 * 22dp, and cells become squares at the smaller of that and the column width.
 */
private val HEATMAP_GRID_HEIGHT = 178.dp
private const val RESPONSE_GOAL_SECONDS = 120.0

/**
 * Keys use Locale.US so day and month keys keep the same digits and separators whatever the device
 * language; the display formats below follow the device locale instead.
 * Lookups into completions and the responses map depend on this.
 * "EEEEE" and "LLLLL" give the narrow one-letter weekday and standalone month names.
 * Locale.getDefault() is read once, when these formatters are first initialized, so a later locale
 * change does not reach them. SimpleDateFormat is not thread-safe, so calls should stay on the
 * composition thread.
 */
private val wakeDayKeyFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
/**
 * Its "yyyy-MM" output is a prefix of every day key in that month, which is how YEAR buckets
 * collect their days with startsWith.
 */
private val wakeMonthKeyFmt = SimpleDateFormat("yyyy-MM", Locale.US)
/**
 * Narrow weekday initial used as the bar label of each WEEK bucket.
 */
private val wakeWeekdayInitialFmt = SimpleDateFormat("EEEEE", Locale.getDefault())
/**
 * Day and abbreviated month, the label of each MONTH bucket's first day.
 */
private val wakeDayMonthFmt = SimpleDateFormat("d MMM", Locale.getDefault())
/**
 * Narrow standalone month initial used as the YEAR bucket label.
 */
private val wakeMonthInitialFmt = SimpleDateFormat("LLLLL", Locale.getDefault())
/**
 * Weekday plus date, used in WEEK captions and in the earliest/latest and fastest/slowest
 * summaries.
 */
private val wakeLongDateFmt = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
/**
 * Short date used at both ends of a MONTH week range and under the personal best.
 */
private val wakeShortDateFmt = SimpleDateFormat("MMM d", Locale.getDefault())
/**
 * Full month and year, used for YEAR captions.
 */
private val wakeMonthYearFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())

/**
 * Total-wakes dialog. Completions are collected with lifecycle awareness, so a store update
 * recomputes the remembered buckets, the previous-period total and the heatmap; the period and the
 * selected bar id live only in this composition and reset when the dialog leaves it.
 */
@Composable
fun TotalWakesSheet(store: CompletionStore, goalHour: Int, goalMinute: Int, onDismiss: () -> Unit) {
    // Starts on MONTH, so the first chart shows five seven-day bars.
    var period by remember { mutableStateOf(StatsPeriod.MONTH) }
    // Id of the tapped bar, matched against WakeCountBucket.id; null means no bar is selected and
    // no caption is shown.
    var selectedId by remember { mutableStateOf<String?>(null) }
    val completions by store.completions.collectAsStateWithLifecycle()
    val yellow = Yellow
    // Read on every recomposition; it sets the first year of the ALL buckets and marks heatmap
    // cells before install.
    val installDate = store.installDate()

    // Recomputed only when one of these keys changes; the bucket count depends on period: 7 days,
    // 5 weeks, 12 months, or one per year since install.
    val buckets = remember(period, completions, goalHour, goalMinute) {
        wakeCountBuckets(period, completions, goalHour, goalMinute, installDate)
    }
    // Null when the stored id is not among the current buckets, which hides the caption.
    val selectedBucket = buckets.firstOrNull { it.id == selectedId }
    // Each day key counts at most once, so this is the number of logged days in the shown window.
    val total = buckets.sumOf { it.count }
    // Wakes in the window before the current one; 0 for ALL, where the delta row is hidden anyway.
    val previousTotal = remember(period, completions) { previousPeriodWakes(period, completions) }
    // Share of the bucketed wakes that came before the goal time: 12 on time out of 16 gives 0.75,
    // shown as 75%. Null when nothing is logged, which hides the percentage.
    val average = if (total > 0) {
        buckets.sumOf { it.onTime }.toDouble() / total.toDouble()
    } else null
    // The heatmap always covers the last 13 weeks, so it is not keyed on period.
    val heatCells = remember(completions, goalHour, goalMinute, installDate) {
        wakeHeatmapCells(completions, goalHour, goalMinute, installDate)
    }

    // actions sit between the title and the close button; the share button receives the number of
    // completion entries in the whole map.
    StatSheet(
        title = tr("Total Wakes"), icon = Icons.Filled.WbSunny, color = yellow, onDismiss = onDismiss,
        actions = { ShareWakesButton(completions.size) },
    ) {
        Box(Modifier.height(8.dp))
        WakeCountTotalsSection(
            period = period,
            total = total,
            delta = total - previousTotal,
            accent = yellow,
        )
        Box(Modifier.height(16.dp))
        // Changing period clears the selection: WEEK ids and MONTH ids are both day keys, so a
        // stale id could otherwise match a bar in the new period.
        PeriodTabs(period, onChange = {
            period = it
            selectedId = null
        })
        Box(Modifier.height(16.dp))
        // onSelect only stores the id; the next recomposition derives selectedBucket from it.
        WakeCountChartCard(
            period = period,
            buckets = buckets,
            accent = yellow,
            onTimeRate = average,
            selectedBucket = selectedBucket,
            onSelect = { selectedId = it },
        )
        Box(Modifier.height(16.dp))
        WakeHeatmapCard(cells = heatCells, accent = yellow)
        Box(Modifier.height(16.dp))
        // Streak values are read from the store on each recomposition rather than derived from the
        // collected completions.
        WakeStreakRow(
            current = store.currentStreak(),
            longest = store.longestStreak(),
            accent = yellow,
        )
        Box(Modifier.height(32.dp))
    }
}

/** Round share button; shares the lifetime wake count off the main thread. */
@Composable
private fun ShareWakesButton(lifetimeWakes: Int) {
    // Captured for the share call; the coroutine runs in the scope remembered here, so it is
    // cancelled if the button leaves the composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(AppTheme.current.surface, CircleShape)
            .clip(CircleShape)
            .pressable(onClick = { scope.launch(Dispatchers.IO) { shareWakes(context, lifetimeWakes) } }),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = tr("Share"),
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// ── Label helpers ──────────────────────────────────────────
private fun wakeCountHeaderLabel(period: StatsPeriod) = when (period) {
    // Returns an untranslated key; the caller passes it through tr.
    StatsPeriod.WEEK  -> "THIS WEEK"
    StatsPeriod.MONTH -> "THIS MONTH"
    StatsPeriod.YEAR  -> "THIS YEAR"
    StatsPeriod.ALL   -> "ALL TIME"
}
/**
 * Title keys follow the bucket size: WEEK shows days, MONTH weeks, YEAR months, ALL years.
 */
private fun wakeCountChartTitle(period: StatsPeriod) = when (period) {
    StatsPeriod.WEEK  -> "WAKES PER DAY"
    StatsPeriod.MONTH -> "WAKES PER WEEK"
    StatsPeriod.YEAR  -> "WAKES PER MONTH"
    StatsPeriod.ALL   -> "WAKES PER YEAR"
}

// Wake-count totals section of the stats detail sheet: the period header, the total
// wake count and, when the period is not "all", the change against the previous period.
@Composable
private fun WakeCountTotalsSection(
    period: StatsPeriod,
    total: Int,
    delta: Int,
    accent: Color,
) {
    val headerRes = wakeCountHeaderLabel(period)
    // The ALL view has no previous period to compare with.
    val showDelta = period != StatsPeriod.ALL
    Column(Modifier.fillMaxWidth()) {
        Text(
            tr(headerRes),
            color = accent,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
            style = AppType.caption,
        )
        Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                total.toString(),
                style = AppType.stat(44.sp, FontWeight.Bold),
            )
            Text(
                tr("wakes"),
                style = AppType.headline,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
            )
        }
        if (showDelta) {
            // A zero change counts as good: success color and an up arrow.
            val good = delta >= 0
            val color = if (good) AppTheme.current.success else AppTheme.current.danger
            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    if (good) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    tint = color,
                    modifier = Modifier.size(16.dp),
                )
                // Negative numbers already carry their minus sign, and zero is written "+0"; a
                // total of 14 against 9 reads "+5".
                val sign = if (delta > 0) "+$delta" else if (delta < 0) "$delta" else "+0"
                Text(
                    sign,
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    style = AppType.caption,
                    modifier = Modifier.padding(start = 2.dp),
                )
                Text(
                    tr("vs. last period"),
                    style = AppType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
    }
}

// The wake count chart card: a title, an optional completion rate, the bucket
// chart and an optional caption for the selected bucket.
@Composable
private fun WakeCountChartCard(
    period: StatsPeriod,
    buckets: List<WakeCountBucket>,
    accent: Color,
    onTimeRate: Double?,
    selectedBucket: WakeCountBucket?,
    onSelect: (String?) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(16.dp),
    ) {
        // The title takes the remaining width so the rate sits at the right edge.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr(wakeCountChartTitle(period)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.8.sp,
                style = AppType.label,
                modifier = Modifier.weight(1f),
            )
            if (onTimeRate != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Rounded to a whole percent; 0.666 becomes 67%.
                    Text(
                        "${(onTimeRate * 100.0).roundToInt()}%",
                        color = accent,
                        fontWeight = FontWeight.Bold,
                        style = AppType.label,
                    )
                    Text(
                        tr("completed"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = AppType.label.copy(fontWeight = FontWeight.Normal),
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }
            }
        }
        Box(Modifier.height(12.dp))
        // Only the id is passed down; the chart compares it with each bucket id to highlight the
        // bar.
        WakeCountChart(
            buckets,
            accent,
            selectedBucket?.id,
            onSelect,
        )
        // The caption appears only while a bar is selected.
        if (selectedBucket != null) {
            Box(Modifier.height(12.dp))
            WakeCountChartCaption(period, selectedBucket, accent)
        }
    }
}

// Wake-count bar chart: sizes the bars from the largest bucket count, draws
// them on a canvas, handles taps to select a bucket, and lays out the labels.
@Composable
private fun WakeCountChart(
    buckets: List<WakeCountBucket>,
    accent: Color,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    val textMuted = MaterialTheme.colorScheme.onSurfaceVariant
    val fill = AppTheme.current.elevatedFill
    val measurer = rememberTextMeasurer()
    val labelStyle = AppType.label.copy(
        fontSize = 10.sp,
        fontWeight = FontWeight.Normal,
        color = textMuted.copy(alpha = 0.8f),
    )
    val selectedLabelStyle = AppType.label.copy(color = accent)
    // Largest bucket count, 0 when there are no buckets.
    val maxWake = buckets.maxOfOrNull { it.count } ?: 0
    // Grid step in wakes: the axis always has three steps above zero, so the step is the largest
    // count divided by 3, rounded up, and at least 1. A largest count of 7 gives ceil(2.33) = 3.
    val maxBarCount = maxOf(ceil(maxWake / 3.0).toInt(), 1)
    // Top of the value axis, three steps up; a largest count of 7 gives 9 with gridlines at 0, 3,
    // 6 and 9, and no wakes gives an axis of 0 to 3.
    val maxValue = (maxBarCount * 3).toDouble()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .pointerInput(buckets, selectedId) {
                    // Taps map to a bucket slot right of the 24dp leading gutter;
                    // tapping the selected bucket (or no bucket) clears the selection.
                    detectTapGestures { tap ->
                        val leadingPx = 24.dp.toPx()
                        // The 24dp gutter must match leftAxis in drawWakeCountBars so tap slots
                        // line up with the drawn bars.
                        if (buckets.isEmpty() || size.width <= leadingPx) return@detectTapGestures
                        // Each bucket gets an equal slot; on a 300px canvas with a 63px gutter and
                        // 7 buckets a slot is about 34px.
                        val slot = (size.width - leadingPx) / buckets.size
                        // toInt truncates toward zero, and a tap past the last slot gives an index
                        // that getOrNull turns into null.
                        val index = ((tap.x - leadingPx) / slot).toInt()
                        val tappedId = buckets.getOrNull(index)?.id
                        onSelect(if (tappedId == selectedId) null else tappedId)
                    }
                },
        ) {
            // barCount here is the grid step, not a number of bars.
            drawWakeCountBars(
                buckets = buckets,
                barCount = maxBarCount,
                fill = fill,
                measurer = measurer,
                labelStyle = labelStyle,
                maxValue = maxValue,
                selectedId = selectedId,
                accent = accent,
                selectedLabelStyle = selectedLabelStyle,
            )
        }
        // Start padding matches the 24dp gutter so each weighted label is centered under its bar
        // slot.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            buckets.forEach { bucket ->
                Text(
                    text = bucket.label,
                    color = textMuted,
                    style = AppType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Caption for the selected bucket: its long label, then the wake count and on-time count, or a
 * muted "no wakes" for an empty bucket.
 */
@Composable
private fun WakeCountChartCaption(period: StatsPeriod, selected: WakeCountBucket, accent: Color) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val text = buildAnnotatedString {
        append(wakeCountLongLabel(period, selected))
        append(": ")
        if (selected.count == 0) {
            withStyle(SpanStyle(color = muted, fontWeight = FontWeight.Bold)) {
                append(tr("no wakes"))
            }
        } else {
            withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) {
                // The singular text is its own translation key; other counts put the number before
                // the translated "wakes".
                append(
                    if (selected.count == 1) tr("1 wake")
                    else "${selected.count} ${tr("wakes")}"
                )
            }
            // Middle-dot separator; the on-time count is the wakes logged before the goal time.
            append(" \u00b7 ${selected.onTime} ${tr("on-time")}")
        }
    }
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = muted,
        style = AppType.caption
    )
}

/**
 * Long label for a selected bucket, built from its dateMillis: a full date for a day, a week range
 * for MONTH, month and year for YEAR, and the year label for ALL.
 */
private fun wakeCountLongLabel(period: StatsPeriod, bucket: WakeCountBucket): String = when (period) {
    StatsPeriod.WEEK -> wakeLongDateFmt.format(Date(bucket.dateMillis))
    StatsPeriod.MONTH -> {
        // Monthly buckets cover a week: show the start and the sixth day after it.
        val end = Calendar.getInstance().apply {
            timeInMillis = bucket.dateMillis
            add(Calendar.DAY_OF_YEAR, 6)
        }
        // The en dash joins the first day with the sixth day after it, so the range spans the
        // bucket's seven days.
        wakeShortDateFmt.format(Date(bucket.dateMillis)) + "\u2013" + wakeShortDateFmt.format(end.time)
    }
    StatsPeriod.YEAR -> wakeMonthYearFmt.format(Date(bucket.dateMillis))
    StatsPeriod.ALL -> bucket.label
}

/** Wake heatmap over the last 13 weeks with an on-time count and a Less/More legend.
 *  Caption is "X on-time / N", where N counts days that are neither future nor before install. */
@Composable
private fun WakeHeatmapCard(cells: List<WakeHeatCell>, accent: Color) {
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val emptyFill = AppTheme.current.elevatedFill
    // Tiers 2 and 3 are both before the goal time, so together they make the on-time count.
    val onTime = cells.count { it.tier >= 2 }
    // Counts days that could have been logged, leaving out future cells of the current week and
    // pre-install cells; the on-time count never exceeds it because those cells always get tier 0.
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
                // Must match the 13 x 7 layout that wakeHeatmapCells builds.
                val cols = 13
                val rows = 7
                val gap = 4.dp.toPx()
                // Width of one column once the 12 gaps are taken out.
                val w = (size.width - gap * (cols - 1)) / cols
                val h = (size.height - gap * (rows - 1)) / rows
                // Cells are squares sized by the tighter dimension, so the grid may not fill the
                // full width.
                val cell = minOf(w, h)
                val radius = CornerRadius(3.dp.toPx(), 3.dp.toPx())
                for (col in 0 until cols) {
                    for (row in 0 until rows) {
                        // Column-major index: wakeHeatmapCells emits each week's seven days in
                        // order, so column 0, row 0 is the oldest Sunday and column 12 is the
                        // current week.
                        val cellIndex = col * rows + row
                        // Missing cells fall back to tier 0, the empty color.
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
        // onDraw reuses the remembered lambda, so the closure over cells and colors is rebuilt
        // only when those change.
        Canvas(modifier = Modifier
            .fillMaxWidth()
            .height(HEATMAP_GRID_HEIGHT), onDraw = drawGrid)
        Box(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The two weighted side labels take equal widths, which keeps the legend in the
            // middle.
            Text(tr("13 weeks ago"), style = AppType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal), color = labelColor.copy(alpha = 0.7f), modifier = Modifier.weight(1f))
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

/**
 * Two equal-width cards for the current and longest streak, each labelled with an untranslated key
 * that WakeStreakCard translates.
 */
@Composable
private fun WakeStreakRow(
    current: Int,
    longest: Int,
    accent: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        WakeStreakCard(
            Icons.Filled.LocalFireDepartment,
            AppTheme.current.warning,
            "CURRENT",
            current,
            Modifier.weight(1f),
        )
        WakeStreakCard(
            Icons.Filled.EmojiEvents,
            accent,
            "LONGEST",
            longest,
            Modifier.weight(1f),
        )
    }
}

// Wake-streak card: a tinted icon with its label, then the day count.
@Composable
private fun WakeStreakCard(
    icon: ImageVector,
    iconTint: Color,
    label: String,
    value: Int,
    modifier: Modifier = Modifier,
) {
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
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = iconTint)
            // label is a key and is translated here.
            Text(
                tr(label),
                style = AppType.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.8.sp,
            )
        }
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

// Tiers 1 and 2 fade the accent; any tier outside 1..3 uses the empty color.
private fun heatTierColor(tier: Int, accent: Color, empty: Color): Color = when (tier) {
    // Alpha rises with the tier, and tier 3 uses the accent unchanged.
    1 -> accent.copy(alpha = 0.35f)
    2 -> accent.copy(alpha = 0.65f)
    3 -> accent
    else -> empty
}

/**
 * Builds the bars for the total-wakes chart, oldest first. A day counts as one wake when its key
 * is present in completions, and as on time when the local time of its timestamp is before the
 * goal. Days, seven-day windows, month prefixes and year prefixes are the four layouts.
 */
private fun wakeCountBuckets(
    period: StatsPeriod,
    completions: Map<String, Double>,
    goalHour: Int,
    goalMinute: Int,
    installDate: Date,
): List<WakeCountBucket> {
    // Local midnight today; every bucket is a clone moved back from it, so today itself is in the
    // last bucket of each layout.
    val today = startOfToday()
    // Goal in seconds since midnight; 6:30 gives 23,400.
    val goal = wakeGoalSeconds(goalHour, goalMinute)
    val keyFmt = wakeDayKeyFmt
    val monthKeyFmt = wakeMonthKeyFmt
    val initialFmt = wakeWeekdayInitialFmt
    val dateFmt = wakeDayMonthFmt
    val monthInitialFmt = wakeMonthInitialFmt

    // Strictly before the goal: a wake at exactly the goal time is not on time.
    fun onTime(secs: Double) = secondsOfDay(secs) < goal

    return when (period) {
        // Seven days, six days ago first and today last; each day's count is 0 or 1.
        StatsPeriod.WEEK -> (6 downTo 0).map { back ->
            val d = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -back) }
            val key = keyFmt.format(d.time)
            val secs = completions[key]
            WakeCountBucket(
                id = key, dateMillis = d.timeInMillis,
                label = initialFmt.format(d.time),
                count = if (secs != null) 1 else 0,
                onTime = if (secs != null && onTime(secs)) 1 else 0,
            )
        }
        // Five seven-day windows ending today: w = 0 covers today minus 6 through today, w = 4
        // covers today minus 34 through today minus 28. They follow today, not calendar weeks.
        StatsPeriod.MONTH -> (4 downTo 0).map { w ->
            val start = (today.clone() as Calendar)
                .apply { add(Calendar.DAY_OF_YEAR, -w * 7 - 6) }
            var wakes = 0
            var ot = 0
            // Each day key in the window is looked up once, so a window holds at most 7 wakes.
            for (i in 0 until 7) {
                val d = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, i) }
                val secs = completions[keyFmt.format(d.time)]
                if (secs != null) { wakes += 1; if (onTime(secs)) ot += 1 }
            }
            // The id is the day key of the window's first day, the same kind of key as a WEEK id.
            WakeCountBucket(
                id = keyFmt.format(start.time), dateMillis = start.timeInMillis,
                label = dateFmt.format(start.time), count = wakes, onTime = ot,
            )
        }
        // Twelve calendar months ending with the current one.
        StatsPeriod.YEAR -> (11 downTo 0).map { back ->
            val m = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -back) }
            val key = monthKeyFmt.format(m.time)
            // A prefix match on "yyyy-MM" collects every day key in that month.
            val (wakes, ot) = wakeCountBucketsTally(completions, goal, key)
            WakeCountBucket(
                id = key, dateMillis = m.timeInMillis,
                label = monthInitialFmt.format(m.time),
                count = wakes, onTime = ot,
            )
        }
        // One bucket per calendar year from the install year to the current year, both included.
        StatsPeriod.ALL -> {
            val startYear = Calendar.getInstance().apply { time = installDate }.get(Calendar.YEAR)
            val endYear = today.get(Calendar.YEAR)
            (startYear..endYear).map { year ->
                val yDate = Calendar.getInstance().apply { clear(); set(year, 0, 1) }
                // The trailing dash limits the match to the year part of a day key.
                val (wakes, ot) = wakeCountBucketsTally(completions, goal, "$year-")
                WakeCountBucket(
                    id = year.toString(), dateMillis = yDate.timeInMillis,
                    label = year.toString(), count = wakes, onTime = ot,
                )
            }
        }
    }
}

/** Tallies (logged wakes, on-time wakes) over the completion keys that start
 *  with [yearPrefix]. */
private fun wakeCountBucketsTally(
    completions: Map<String, Double>,
    goal: Double,
    yearPrefix: String,
): Pair<Int, Int> {
    var wakes = 0
    var ot = 0
    // Every key is tested against the prefix; the value is an epoch timestamp, reduced to its
    // local time of day before the goal comparison.
    completions.forEach { (k, v) ->
        if (k.startsWith(yearPrefix)) { wakes += 1; if (secondsOfDay(v) < goal) ot += 1 }
    }
    return wakes to ot
}

/** Total wakes in the period before the current one (0 for the all-time view). */
private fun previousPeriodWakes(
    period: StatsPeriod,
    completions: Map<String, Double>,
): Int {
    val today = startOfToday()
    val keyFmt = wakeDayKeyFmt
    return when (period) {
        // Days 7 to 13 back: the seven days just before the WEEK chart's seven.
        StatsPeriod.WEEK -> previousPeriodWakesCountDaysBack(today, completions, 7..13)
        // Days 35 to 69 back: the 35 days just before the five MONTH windows.
        StatsPeriod.MONTH -> previousPeriodWakesCountDaysBack(today, completions, 35..69)
        StatsPeriod.YEAR -> {
            // The twelve months ending a year before today.
            var count = 0
            // Walks day by day from 24 months back, testing each day key.
            val start = (today.clone() as Calendar).apply {
                add(Calendar.MONTH, -24)
            }
            val end = (today.clone() as Calendar).apply {
                add(Calendar.MONTH, -12)
            }
            val cur = start.clone() as Calendar
            // Half-open: the loop stops before the day exactly 12 months back.
            while (cur.timeInMillis < end.timeInMillis) {
                if (completions.containsKey(keyFmt.format(cur.time))) count += 1
                cur.add(Calendar.DAY_OF_YEAR, 1)
            }
            count
        }
        StatsPeriod.ALL -> 0
    }
}

/**
 * Counts the days in daysBack, measured from today's midnight, whose day key has a completion;
 * both ends of the range are included, so 7..13 checks seven days.
 */
private fun previousPeriodWakesCountDaysBack(
    today: Calendar,
    completions: Map<String, Double>,
    daysBack: IntRange,
): Int {
    val keyFmt = wakeDayKeyFmt
    var count = 0
    for (back in daysBack) {
        val d = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -back) }
        if (completions.containsKey(keyFmt.format(d.time))) count += 1
    }
    return count
}

/** 13-week grid oldest → newest (7 rows per week, top = Sunday). level 0 missed
 *  · 1 late · 2 on time · 3 at least 30 min early. Days before install or in the
 *  future are flagged and get level 0. */
private fun wakeHeatmapCells(
    completions: Map<String, Double>,
    goalHour: Int,
    goalMinute: Int,
    installDate: Date,
): List<WakeHeatCell> {
    val today = startOfToday()
    // Install time truncated to local midnight, so the install day itself is not flagged as before
    // install.
    val install = Calendar.getInstance().apply {
        time = installDate
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val goalSecs = wakeGoalSeconds(goalHour, goalMinute)
    // Start on the Sunday twelve weeks before this week's, so the last column is the current week.
    val dayOfWeek = today.get(Calendar.DAY_OF_WEEK)
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so moving back 83 + dayOfWeek days
    // lands on the Sunday 84 days before this week's Sunday; on a Wednesday (4) that is 87 days
    // back.
    val start = (today.clone() as Calendar).apply {
        add(Calendar.DAY_OF_YEAR, -83 - dayOfWeek)
    }
    // 13 weeks of 7 days give 91 cells.
    val out = ArrayList<WakeHeatCell>(91)
    for (w in 0 until 13) {
        for (d in 0 until 7) {
            // Each cell is a fresh clone offset from the start, so the loop never accumulates
            // Calendar changes.
            val day = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, w * 7 + d) }
            // Later days of the current week are future: they are drawn empty and left out of the
            // caption's day total.
            val isFuture = day.timeInMillis > today.timeInMillis
            val beforeInstall = day.timeInMillis < install.timeInMillis
            val secs = if (isFuture || beforeInstall) null
            else completions[wakeDayKeyFmt.format(day.time)]
            // Ties are late: a wake at exactly the goal is tier 1. With a 6:30 goal (23,400 s),
            // 6:10 gives tier 2 and 5:55 (21,300 s, at or below 21,600) gives tier 3.
            val level = when {
                secs == null -> 0
                secondsOfDay(secs) >= goalSecs -> 1
                // 1800 seconds is the 30-minute margin for the top tier.
                secondsOfDay(secs) <= goalSecs - 1800 -> 3
                else -> 2
            }
            out.add(WakeHeatCell(level, isFuture, beforeInstall))
        }
    }
    return out
}

/**
 * Average wake-time dialog. It keeps period and selection as MutableState objects and hands them
 * to the content, which writes to them directly; buckets, averages and entries are remembered on
 * the completions and the period.
 */
@Composable
fun AvgWakeTimeSheet(
    store: CompletionStore,
    goalHour: Int,
    goalMinute: Int,
    onDismiss: () -> Unit,
) {
    // Starts on WEEK.
    val period = remember { mutableStateOf(StatsPeriod.WEEK) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val comps by store.completions.collectAsStateWithLifecycle()
    val accent = Purple
    val goalSeconds = wakeGoalSeconds(goalHour, goalMinute)
    val installDate = store.installDate()

    // One bucket per day, week, month or year, each holding the mean local time of day of its
    // wakes, or null.
    val buckets = remember(comps, period.value) { wakeTimeBuckets(period.value, comps, installDate) }
    // Mean time of day over the current range from wakeTimeRange; the last argument picks the
    // range before it instead.
    val avg = remember(comps, period.value) { averageWakeSeconds(period.value, comps, installDate, false) }
    val prevAvg = remember(comps, period.value) { averageWakeSeconds(period.value, comps, installDate, true) }
    // Difference in whole minutes: a mean of 6:40 (24,000 s) against 6:52 (24,720 s) gives -12.
    // Null when either side has no wakes, and for ALL, which has no prior range.
    val deltaMinutes = if (avg != null && prevAvg != null) ((avg - prevAvg) / 60).roundToInt() else null
    // Wakes in the current range, used for the on-time ratio and the earliest and latest wake.
    val entries = remember(comps, period.value) { wakeEntries(period.value, comps, installDate) }

    StatSheet(title = tr("Avg. Wake Time"), icon = Icons.Filled.BarChart, color = accent, onDismiss = onDismiss) {
        // weekdayAverages receives every completion, not just the period's, so the weekday card
        // covers all time.
        AvgWakeTimeSheetContent(
            totalAverage = avg,
            deltaMinutes = deltaMinutes,
            accentColor = accent,
            weekdayAverages = comps,
            chartData = buckets,
            motionCutoff = goalSeconds,
            motionEntries = entries,
            chartBucket = buckets.find { it.id == selectedId.value },
            chartPeriod = period,
            selectedChartBarId = selectedId,
        )
    }
}

// Body of the average wake-time sheet: totals, period tabs, chart and weekday breakdown.
@Composable
private fun AvgWakeTimeSheetContent(
    totalAverage: Double?,
    deltaMinutes: Int?,
    accentColor: Color,
    weekdayAverages: Map<String, Double>,
    chartData: List<WakeTimeBucket>,
    motionCutoff: Double,
    motionEntries: List<WakeEntry>,
    chartBucket: WakeTimeBucket?,
    chartPeriod: MutableState<StatsPeriod>,
    selectedChartBarId: MutableState<String?>,
) {
    Box(Modifier.height(8.dp))

    WakeTotalsSection(
        period = chartPeriod.value,
        avgSeconds = totalAverage,
        deltaMinutes = deltaMinutes,
        accent = accentColor,
    )

    Box(Modifier.height(16.dp))

    // Switching period clears the selected chart bar.
    PeriodTabs(period = chartPeriod.value, onChange = {
        chartPeriod.value = it
        selectedChartBarId.value = null
    })

    Box(Modifier.height(16.dp))

    // The counts and extremes are derived here from entries; onTimeCount uses the same strict
    // "before the goal" rule as the wake-count sheet.
    WakeChartCard(
        period = chartPeriod.value,
        buckets = chartData,
        goalSeconds = motionCutoff,
        accent = accentColor,
        onTimeCount = motionEntries.count { it.secondsOfDay < motionCutoff },
        totalCount = motionEntries.size,
        earliest = motionEntries.minByOrNull { it.secondsOfDay },
        latest = motionEntries.maxByOrNull { it.secondsOfDay },
        selectedBucket = chartBucket,
        onSelect = { selectedChartBarId.value = it },
    )

    Box(Modifier.height(16.dp))

    WakeWeekdayCard(weekdayAverages, accentColor)

    Box(Modifier.height(32.dp))
}

/**
 * Returned strings are translation keys; callers apply tr.
 */
private fun periodAverageHeaderLabel(period: StatsPeriod): String = when (period) {
    StatsPeriod.WEEK -> "THIS WEEK AVERAGE"
    StatsPeriod.MONTH -> "THIS MONTH AVERAGE"
    StatsPeriod.YEAR -> "THIS YEAR AVERAGE"
    StatsPeriod.ALL -> "ALL TIME AVERAGE"
}

/**
 * Chart title key, chosen by the bucket size of each period.
 */
private fun wakeChartTitle(period: StatsPeriod): String = when (period) {
    StatsPeriod.WEEK -> "WAKE TIME BY DAY"
    StatsPeriod.MONTH -> "WAKE TIME BY WEEK"
    StatsPeriod.YEAR -> "WAKE TIME BY MONTH"
    StatsPeriod.ALL -> "WAKE TIME BY YEAR"
}

// Draws the wake totals block: the period average header, the average clock
// time, and the change against the previous period.
@Composable
private fun WakeTotalsSection(
    period: StatsPeriod,
    avgSeconds: Double?,
    deltaMinutes: Int?,
    accent: Color,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            tr(periodAverageHeaderLabel(period)),
            style = AppType.caption,
            color = accent,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Bottom) {
            if (avgSeconds != null) {
                // Split into the clock part and AM/PM so the two parts can use different sizes.
                val (hhmm, unit) = splitClock(avgSeconds)
                Text(hhmm, style = AppType.stat(44.sp, FontWeight.Bold))
                Text(
                    unit,
                    style = AppType.stat(28.sp, FontWeight.Bold),
                    modifier = Modifier.padding(start = 10.dp, bottom = 3.dp),
                )
            } else {
                // Shown when the range has no average.
                Text(
                    "—",
                    style = AppType.stat(44.sp, FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Delta row: danger color when up, accent when down,
        // `onSurfaceVariant` when flat. Skipped for the ALL period.
        if (period != StatsPeriod.ALL && deltaMinutes != null) {
            val color = when {
                deltaMinutes == 0 -> MaterialTheme.colorScheme.onSurfaceVariant
                deltaMinutes < 0 -> accent
                else -> AppTheme.current.danger
            }
            Row(
                modifier = Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A flat change uses a dash icon, an earlier average a down arrow, a later one an
                // up arrow.
                val icon = when {
                    deltaMinutes == 0 -> Icons.Filled.Remove
                    deltaMinutes < 0 -> Icons.Filled.ArrowDropDown
                    else -> Icons.Filled.ArrowDropUp
                }
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = color,
                )
                // Negative values already carry a minus; positives get "+", and zero gets no sign.
                val sign = if (deltaMinutes > 0) "+" else ""
                Text(
                    text = "$sign$deltaMinutes",
                    style = AppType.caption,
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 2.dp),
                )
                Text(
                    tr("vs. last period"),
                    style = AppType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
    }
}

/** Card with a title row and on-time count, the wake-time chart and its caption. */

@Composable
private fun WakeChartCard(
    period: StatsPeriod,
    buckets: List<WakeTimeBucket>,
    goalSeconds: Double,
    accent: Color,
    onTimeCount: Int,
    totalCount: Int,
    earliest: WakeEntry?,
    latest: WakeEntry?,
    selectedBucket: WakeTimeBucket?,
    onSelect: (String?) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(16.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr(wakeChartTitle(period)),
                style = AppType.label,
                letterSpacing = 0.8.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // The ratio is hidden when the range holds no wakes.
            if (totalCount > 0) {
                Text(
                    "$onTimeCount/$totalCount " + tr("on time"),
                    style = AppType.label,
                    color = accent,
                )
            }
        }
        Box(Modifier.height(12.dp))
        WakeTimeChart(
            buckets = buckets,
            goalSeconds = goalSeconds,
            accent = accent,
            selectedId = selectedBucket?.id,
            onSelect = onSelect,
        )
        Box(Modifier.height(12.dp))
        // The caption is always shown; it falls back to a summary or a hint when no bar is
        // selected.
        WakeChartCaption(period, selectedBucket, earliest, latest, goalSeconds, accent)
    }
}

/**
 * Dot chart of the average wake time per bucket, with later times higher up, a dashed goal line
 * and a tooltip over the selected dot.
 */
@Composable
private fun WakeTimeChart(
    buckets: List<WakeTimeBucket>,
    goalSeconds: Double,
    accent: Color,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    // Holds the onSurfaceVariant text color; it tints axis labels, gridlines and the bar labels.
    val elevatedFill = MaterialTheme.colorScheme.onSurfaceVariant
    // elevatedFill, used as the tooltip background.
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
    // Only buckets with an average contribute; empty buckets get no dot.
    val values = buckets.mapNotNull { it.avgSecondsOfDay }
    // With no data both ends fall back to the goal, so the axis still spans it.
    val rawMin = values.minOrNull() ?: goalSeconds
    val rawMax = values.maxOrNull() ?: goalSeconds
    // Pad the visible range by 9 minutes below and 7 minutes above.
    val yMin = min(rawMin, goalSeconds) - 540.0
    // The range always includes the goal. Averages from 6:10 (22,200 s) to 6:50 (24,600 s) with a
    // 6:30 goal give yMin 21,660 and yMax 25,020, labelled 06:01, 06:29 and 06:57.
    val yMax = max(rawMax, goalSeconds) + 420.0
    Column(Modifier.fillMaxWidth()) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(168.dp)
                .pointerInput(buckets, selectedId) {
                    // Empty buckets and a second tap on the selected one both clear the selection;
                    // the 34dp gutter matches leftPad in the drawing below.
                    detectTapGestures { tap ->
                        val leftPad = 34.dp.toPx()
                        if (buckets.isEmpty() || size.width <= leftPad) return@detectTapGestures
                        val bar = (size.width - leftPad) / buckets.size
                        // The index comes from the slot under the tap; taps past the last slot
                        // find no bucket.
                        val selected = buckets.getOrNull(((tap.x - leftPad) / bar).toInt())
                        onSelect(if (selected?.avgSecondsOfDay == null || selected.id == selectedId) null else selected.id)
                    }
                },
        ) {
            // These pads must stay in step with the tap handler and the label row's 34dp start
            // padding.
            val leftPad = 34.dp.toPx()
            val bottomPad = 24.dp.toPx()
            val topPad = 14.dp.toPx()
            val chartW = size.width - leftPad
            val chartH = size.height - bottomPad - topPad
            // Nothing is drawn, not even gridlines, when there are no buckets or the canvas is no
            // wider than the gutter.
            if (buckets.isEmpty() || chartW <= 0f) return@Canvas

            // Maps a time of day in seconds to a y coordinate inside the chart area.
            fun y(value: Double): Float = topPad + chartH * (1f - ((value - yMin) / (yMax - yMin)).toFloat())
            // Four dashed lines at 0, 1/3, 2/3 and the full plot height, placed independently of
            // the three value labels.
            for (tick in 0..3) {
                val lineY = topPad + chartH * tick / 3f
                drawLine(elevatedFill.copy(alpha = 0.13f), Offset(leftPad, lineY), Offset(size.width, lineY), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 12.dp.toPx())))
            }
            // Three labels at the bottom, middle and top of the value range, truncated to whole
            // seconds and printed as 24-hour HH:mm.
            for (tick in listOf(yMin.toInt(), ((yMin + yMax) / 2).toInt(), yMax.toInt())) {
                val layout = measurer.measure(formatTimeOfDayHhMm(tick), axisStyle)
                // Labels are right-aligned 6dp left of the plot and vertically centered on their
                // value.
                drawText(layout, topLeft = Offset(leftPad - layout.size.width - 6.dp.toPx(), y(tick.toDouble()) - layout.size.height / 2f))
            }
            // Dashed goal line in half-transparent accent.
            drawLine(accent.copy(alpha = 0.5f), Offset(leftPad, y(goalSeconds)), Offset(size.width, y(goalSeconds)), strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 8.dp.toPx())))
            val goalLayout = measurer.measure(goalText, goalLabelStyle)
            // The GOAL text sits right-aligned just above the goal line and is pushed down to the
            // top pad when the goal is near the top.
            drawText(
                goalLayout,
                topLeft = Offset(
                    leftPad + chartW - goalLayout.size.width - 6.dp.toPx(),
                    (y(goalSeconds) - goalLayout.size.height - 8.dp.toPx()).coerceAtLeast(topPad),
                ),
            )
            val slot = chartW / buckets.size
            // Each dot is centered in its slot; buckets without an average map to null but keep
            // their index, so points lines up with buckets.
            val points = buckets.mapIndexed { index, bucket ->
                val center = leftPad + slot * (index + 0.5f)
                bucket.avgSecondsOfDay?.let { Offset(center, y(it)) }
            }
            // Finds the dot of the selected bucket, if it has one.
            val selectedPoint = points.withIndex().firstNotNullOfOrNull { (index, point) ->
                point?.takeIf { buckets[index].id == selectedId }
            }
            // Dashed vertical guide through the selected dot, drawn before the dots so they sit on
            // top of it.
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
                // Dots are 10dp across, 13dp when selected; the radius is half the diameter.
                drawCircle(
                    color = accent,
                    radius = (if (buckets[index].id == selectedId) 13.dp else 10.dp).toPx() / 2f,
                    center = point,
                )
                if (buckets[index].id == selectedId) {
                    // The tooltip shows the bucket's average as 24-hour HH:mm.
                    val layout = measurer.measure(formatTimeOfDayHhMm(value.toInt()), tooltipTitleStyle)
                    val tipW = layout.size.width + 18.dp.toPx()
                    val tipH = layout.size.height + 10.dp.toPx()
                    // The tooltip's center is kept at least 10dp inside the plot's left and right
                    // edges.
                    val center = point.x.coerceIn(leftPad + 10.dp.toPx(), leftPad + chartW - 10.dp.toPx())
                    val tipX = center - tipW / 2f
                    // Placed 10dp above the dot, but no higher than 4dp below the top pad.
                    val tipY = (point.y - tipH - 10.dp.toPx()).coerceAtLeast(topPad + 4.dp.toPx())
                    // The filled box comes first, then a thin accent outline, then the text inset
                    // 9dp by 5dp, matching the 18dp and 10dp added to its size.
                    drawRoundRect(background, Offset(tipX, tipY), Size(tipW, tipH), CornerRadius(8f), style = Fill)
                    drawRoundRect(accent.copy(alpha = 0.6f), Offset(tipX, tipY), Size(tipW, tipH), CornerRadius(8f), style = Stroke(1f))
                    drawText(layout, topLeft = Offset(tipX + 9.dp.toPx(), tipY + 5.dp.toPx()))
                }
            }
        }
        // The labels share the width after the 34dp gutter, one per bucket, each centered under
        // its slot.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 34.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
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

/**
 * Caption under the wake-time chart: the selected bucket's average when it has one, otherwise the
 * earliest and latest wake of the range with the goal, otherwise a hint.
 */
@Composable
private fun WakeChartCaption(
    period: StatsPeriod,
    selected: WakeTimeBucket?,
    earliest: WakeEntry?,
    latest: WakeEntry?,
    goalSeconds: Double,
    accent: Color,
) {
    val text = buildAnnotatedString {
        val accentStyle = SpanStyle(color = accent, fontWeight = FontWeight.Bold)
        val avg = selected?.avgSecondsOfDay
        // A selected bucket without an average falls through to the summary; the tap handler does
        // not select such buckets.
        if (selected != null && avg != null) {
            append(wakeLongLabel(period, selected))
            append(": ")
            // pushStyle and pop wrap only the time in the accent style.
            pushStyle(accentStyle)
            append(formatClock(avg))
            pop()
        } else if (earliest != null && latest != null) {
            append(tr("Earliest was "))
            pushStyle(accentStyle)
            append(formatClock(earliest.secondsOfDay))
            pop()
            // Dates come from each entry's parsed day key, shown as weekday and date.
            append(" (${wakeLongDateFmt.format(Date(earliest.dayMillis))}) · latest ")
            pushStyle(accentStyle)
            append(formatClock(latest.secondsOfDay))
            pop()
            append(" (${wakeLongDateFmt.format(Date(latest.dayMillis))}). ")
            // The goal is printed in the same 12-hour form as the wake times.
            append("Goal is ${formatClock(goalSeconds)}.")
        } else {
            append(tr("No wake-ups logged yet. Tap a bar to inspect."))
        }
    }
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .background(accent.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        style = AppType.caption,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
/**
 * Same label rules as wakeCountLongLabel, for WakeTimeBucket.
 */
private fun wakeLongLabel(period: StatsPeriod, b: WakeTimeBucket): String = when (period) {
    StatsPeriod.WEEK -> wakeLongDateFmt.format(Date(b.dateMillis))
    StatsPeriod.MONTH -> {
        val cal = Calendar.getInstance().apply { timeInMillis = b.dateMillis; add(Calendar.DAY_OF_YEAR, 6) }
        "${wakeShortDateFmt.format(Date(b.dateMillis))}–${wakeShortDateFmt.format(cal.time)}"
    }
    StatsPeriod.YEAR -> wakeMonthYearFmt.format(Date(b.dateMillis))
    StatsPeriod.ALL -> b.label
}

// Card showing the average wake time for each day of the week, plus a weekday/weekend summary.
@Composable
private fun WakeWeekdayCard(completions: Map<String, Double>, accent: Color) {
    // Bucket completions by weekday, averaging wake times.
    val avg = remember(completions) { averageWakeSecondsByWeekday(completions) }
    // Monday to Friday are DAY_OF_WEEK 2 to 6; avg is indexed from Sunday at 0, hence w - 1.
    val weekdaySum = mutableListOf<Double>()
    for (w in listOf(2, 3, 4, 5, 6)) { val v = avg[w - 1]; if (v != null) weekdaySum += v }
    // The mean of per-day averages, so each weekday weighs the same whatever its number of wakes:
    // Monday at 6:00 and Tuesday at 6:20 give 6:10.
    val weekdayAvg = meanOf(weekdaySum)
    // Sunday (1) and Saturday (7).
    val weekendSum = listOf(1, 7).mapNotNull { avg[it - 1] }
    val weekendAvg = meanOf(weekendSum)

    Column(modifier = Modifier.fillMaxWidth().cardSurface().padding(16.dp)) {
        Text(tr("AVERAGE BY DAY OF WEEK"), style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 0.8.sp)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Fixed initials in Sunday-first order, matching the index of avg.
            val labels = listOf("S","M","T","W","T","F","S")
            avg.forEachIndexed { i, secs ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(labels[i], style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
                    if (secs != null) {
                        val (main, sub) = splitClock(secs)
                        Column(
                            Modifier.fillMaxWidth().padding(top = 6.dp).background(accent.copy(alpha = 0.12f), RoundedCornerShape(8.dp)).padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(main, style = AppType.label, color = accent, maxLines = 1)
                            Text(sub, style = AppType.label.copy(fontSize = 9.sp), color = accent)
                        }
                    } else {
                        // Days with no wakes get a muted dash tile.
                        Box(Modifier.fillMaxWidth().padding(top = 6.dp).background(AppTheme.current.elevatedFill, RoundedCornerShape(8.dp)).padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                            Text("—", style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
        // Null when either half of the week has no data, which hides the summary row.
        val summary = wakeWeekdaySummary(weekdayAvg, weekendAvg)
        if (summary != null) {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                Icon(Icons.Outlined.Info, null, tint = accent, modifier = Modifier.padding(top = 2.dp).size(15.dp))
                Text(summary, style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f).padding(start = 8.dp))
            }
        }
    }
}

/**
 * Arithmetic mean, or null for an empty list so callers can show a dash rather than NaN.
 */
private fun meanOf(values: List<Double>): Double? =
    if (values.isEmpty()) null else values.average()

// Compares the mean wake time on weekdays with the one on weekends, in whole minutes.
@Composable
private fun wakeWeekdaySummary(weekdayMean: Double?, weekendMean: Double?): AnnotatedString? {
    if (weekdayMean == null || weekendMean == null) return null
    val diff = weekdayMean - weekendMean
    // Rounded to whole minutes; differences under 30 seconds count as the same time.
    val minutes = abs(diff / 60.0).roundToInt()
    return buildAnnotatedString {
        if (minutes == 0) {
            append(tr("You wake up at the same time on weekdays and weekends."))
        } else {
            // A negative diff means the weekday mean is earlier in the day. Weekdays at 6:10
            // (22,200 s) and weekends at 7:25 (26,700 s) give diff -4,500 and "75 minutes earlier
            // on weekdays than weekends".
            val earlier = if (diff < 0.0) "weekdays" else "weekends"
            val later = if (diff < 0.0) "weekends" else "weekdays"
            append(tr("You wake up "))
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                // Only 1 takes the singular "minute".
                append("$minutes minute${if (minutes == 1) "" else "s"} earlier")
            }
            append(" on $earlier than $later.")
        }
    }
}

/**
 * Average local time of day per weekday over every completion, indexed Sunday = 0 to Saturday = 6,
 * with null for weekdays that have no entries.
 */
private fun averageWakeSecondsByWeekday(completions: Map<String, Double>): List<Double?> {
    // One Calendar is reused for every key; it never leaves this call.
    val cal = Calendar.getInstance()
    val sums = DoubleArray(7)
    val counts = IntArray(7)
    completions.forEach { (key, sec) ->
        val millis = dayKeyToMillis(key)
        // Keys that do not parse are skipped.
        if (millis == 0L) return@forEach
        cal.timeInMillis = millis
        // The weekday comes from the day key, while the time of day comes from the stored
        // timestamp.
        val idx = cal.get(Calendar.DAY_OF_WEEK) - 1
        sums[idx] += secondsOfDay(sec)
        counts[idx] += 1
    }
    return (0..6).map { i -> if (counts[i] > 0) sums[i] / counts[i] else null }
}

/**
 * Local midnight of the current day in the default time zone; a fresh Calendar on each call, so
 * callers may clone or mutate it freely.
 */
private fun startOfToday(): Calendar {
    val cal = Calendar.getInstance()
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal
}

/**
 * Same bucket layout and ids as wakeCountBuckets, but each bucket holds the mean local time of day
 * of its wakes, or null when it has none.
 */
private fun wakeTimeBuckets(
    period: StatsPeriod,
    completions: Map<String, Double>,
    installDate: Date,
): List<WakeTimeBucket> {
    val today = startOfToday()
    return when (period) {
        StatsPeriod.WEEK -> {
            (6 downTo 0).map { offset ->
                val c = (today.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, -offset)
                }
                val key = wakeDayKeyFmt.format(c.time)
                WakeTimeBucket(
                    key,
                    c.timeInMillis,
                    wakeWeekdayInitialFmt.format(c.time),
                    completions[key]?.let { secondsOfDay(it) },
                )
            }
        }
        StatsPeriod.MONTH -> {
            (4 downTo 0).map { offset ->
                val weekStart = (today.clone() as Calendar).apply {
                    // Window offset ends offset weeks before today and starts 6 days earlier.
                    add(Calendar.DAY_OF_YEAR, -offset * 7 - 6)
                }
                var sum = 0.0
                var count = 0
                (0 until 7).forEach { i ->
                    val day = (weekStart.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, i) }
                    // Missing days are skipped, so the mean covers only logged days.
                    completions[wakeDayKeyFmt.format(day.time)]?.let {
                        sum += secondsOfDay(it); count += 1
                    }
                }
                WakeTimeBucket(
                    wakeDayKeyFmt.format(weekStart.time),
                    weekStart.timeInMillis,
                    wakeDayMonthFmt.format(weekStart.time),
                    if (count > 0) sum / count else null,
                )
            }
        }
        StatsPeriod.YEAR -> {
            (11 downTo 0).map { offset ->
                val c = (today.clone() as Calendar).apply {
                    set(Calendar.DAY_OF_MONTH, 1)
                    // The day of month is set to 1 first, so stepping back months never clamps.
                    add(Calendar.MONTH, -offset)
                }
                val key = wakeMonthKeyFmt.format(c.time)
                WakeTimeBucket(
                    key,
                    c.timeInMillis,
                    wakeMonthInitialFmt.format(c.time),
                    averageSecondsForPrefix(completions, key),
                )
            }
        }
        StatsPeriod.ALL -> {
            val installCal = Calendar.getInstance().apply { time = installDate }
            val startYear = installCal.get(Calendar.YEAR)
            val endYear = today.get(Calendar.YEAR)
            (startYear..endYear).map { year ->
                val start = Calendar.getInstance().apply {
                    // clear() drops the current time fields, so the bucket starts at midnight on
                    // January 1.
                    clear()
                    set(year, Calendar.JANUARY, 1)
                }
                WakeTimeBucket(
                    year.toString(),
                    start.timeInMillis,
                    year.toString(),
                    averageSecondsForPrefix(completions, "$year-"),
                )
            }
        }
    }
}

// Mean time of day over all completions whose day key starts with the given prefix.
private fun averageSecondsForPrefix(
    completions: Map<String, Double>,
    prefix: String,
): Double? {
    var sum = 0.0
    var count = 0
    completions.forEach { (key, sec) ->
        if (key.startsWith(prefix)) {
            // Values are epoch timestamps; only their local time of day is averaged.
            sum += secondsOfDay(sec)
            count += 1
        }
    }
    return if (count > 0) sum / count else null
}

/**
 * Returns the half-open millis range [start, end) of the current period, or of the period just
 * before it when prior is true; ALL has no prior range and returns null. WEEK covers today minus 6
 * through today, MONTH today minus 34 through today, the same 35 days as the five week bars.
 */
private fun wakeTimeRange(
    period: StatsPeriod,
    installDate: Date,
    prior: Boolean,
): Pair<Long, Long>? {
    val today = startOfToday()
    // Tomorrow's midnight is the exclusive end, so today is included.
    val tomorrow = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
    return when (period) {
        StatsPeriod.WEEK -> if (prior) {
            // Prior WEEK ends at today minus 6 and starts at today minus 13, the seven days just
            // before.
            val end = tomorrow.daysBackFrom(7)
            val start = end.daysBackFrom(7)
            start.timeInMillis to end.timeInMillis
        } else {
            val start = today.daysBackFrom(6)
            start.timeInMillis to tomorrow.timeInMillis
        }
        StatsPeriod.MONTH -> if (prior) {
            // Prior MONTH ends where the current one starts and spans another 35 days.
            val end = tomorrow.daysBackFrom(35)
            val start = end.daysBackFrom(35)
            start.timeInMillis to end.timeInMillis
        } else {
            val start = today.daysBackFrom(34)
            start.timeInMillis to tomorrow.timeInMillis
        }
        StatsPeriod.YEAR -> if (prior) {
            // Prior YEAR runs from 24 months before tomorrow up to 12 months before it.
            val end = (tomorrow.clone() as Calendar).apply { add(Calendar.MONTH, -12) }
            val start = (end.clone() as Calendar).apply { add(Calendar.MONTH, -12) }
            start.timeInMillis to end.timeInMillis
        } else {
            // Current YEAR starts on the first of the month 11 months back, the same day the first
            // YEAR bucket starts.
            val start = (today.clone() as Calendar).apply {
                add(Calendar.MONTH, -11)
                set(Calendar.DAY_OF_MONTH, 1)
            }
            start.timeInMillis to tomorrow.timeInMillis
        }
        StatsPeriod.ALL -> {
            if (prior) {
                null
            } else {
                // ALL starts at the install day's midnight.
                val start = Calendar.getInstance().apply {
                    time = installDate
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                start.timeInMillis to tomorrow.timeInMillis
            }
        }
    }
}

/**
 * Returns a moved copy and leaves the receiver unchanged, which lets the prior ranges chain from
 * today and tomorrow.
 */
private fun Calendar.daysBackFrom(days: Int): Calendar =
    (clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -days) }

/**
 * Mean local time of day of the completions whose day key falls in the range from wakeTimeRange;
 * null when the range is null or holds no entries.
 */
private fun averageWakeSeconds(
    period: StatsPeriod,
    completions: Map<String, Double>,
    installDate: Date,
    prior: Boolean,
): Double? {
    val range = wakeTimeRange(period, installDate, prior) ?: return null
    var sum = 0.0
    var count = 0
    completions.forEach { (key, sec) ->
        val millis = dayKeyToMillis(key)
        // The range test uses the day key's midnight, so a wake belongs to the day it is filed
        // under.
        if (millis in range.first..<range.second) {
            sum += secondsOfDay(sec)
            count += 1
        }
    }
    return if (count > 0) sum / count else null
}

/**
 * Completions in the current range as WakeEntry values, in the map's own iteration order; empty
 * when no range is defined.
 */
private fun wakeEntries(
    period: StatsPeriod,
    completions: Map<String, Double>,
    installDate: Date,
): List<WakeEntry> {
    val range = wakeTimeRange(period, installDate, false) ?: return emptyList()
    return completions.mapNotNull { (key, sec) ->
        val millis = dayKeyToMillis(key)
        if (millis in range.first..<range.second) {
            WakeEntry(millis, secondsOfDay(sec))
        } else null
    }
}

/**
 * Converts seconds since midnight to a 12-hour clock text and an AM/PM marker: 23,400 gives "6:30"
 * and "AM", 45,000 gives "12:30" and "PM".
 */
private fun splitClock(secondsOfDay: Double): Pair<String, String> {
    // Rounded to whole seconds first; minutes are then truncated, so 6:30:59 shows as 6:30.
    val total = secondsOfDay.roundToInt()
    // The % 24 wraps a value rounded up to 86,400 back to midnight.
    val h24 = (total / 3600) % 24
    val m = (total % 3600) / 60
    val ampm = if (h24 >= 12) "PM" else "AM"
    var h12 = h24 % 12
    // Hour 0 and hour 12 both show as 12, as AM and PM.
    if (h12 == 0) h12 = 12
    return "$h12:${m.toString().padStart(2, '0')}" to ampm
}

/**
 * Joins the two parts with a space, as in "6:30 AM".
 */
private fun formatClock(secondsOfDay: Double): String =
    splitClock(secondsOfDay).let { (t, ap) -> "$t $ap" }

/**
 * Average-response dialog. Response seconds per day key come from the store; the sheet builds
 * chart buckets from them, the sessions of the current and previous windows for the mean and its
 * change, and the fastest session ever for the personal-best card.
 */
@Composable
fun AvgResponseSheet(store: CompletionStore, onDismiss: () -> Unit) {
    // Starts on WEEK.
    var period by remember { mutableStateOf(StatsPeriod.WEEK) }
    var selectedBucketId by remember { mutableStateOf<String?>(null) }
    // Collected so the sheet recomposes when completions change; responses are recorded with them.
    val completions by store.completions.collectAsStateWithLifecycle()
    // Read on each recomposition; the remembered values below compare it by equality, so they
    // recompute when its contents or the period change.
    val responses = store.responseSecondsByDay
    val blue = Blue

    val buckets = remember(responses, period) { responseTimeBuckets(period, responses, store.installDate()) }
    // Only days with a positive value become sessions; current is the shown window, prior the one
    // just before it.
    val current = remember(responses, period) { responseSessions(period, responses, false) }
    val prior = remember(responses, period) { responseSessions(period, responses, true) }
    val currentAvg = meanOf(current.map { it.seconds })
    val priorAvg = meanOf(prior.map { it.seconds })
    // Whole-second change: 95 s against 110 s gives -15. Null for ALL, whose prior list is empty.
    val deltaSeconds = if (currentAvg != null && priorAvg != null) (currentAvg - priorAvg).roundToInt() else null
    val selectedBucket = buckets.firstOrNull { it.id == selectedBucketId }
    // The all-time fastest session, independent of the period.
    val bestSession = remember(responses) { allResponseSessions(responses).minByOrNull { it.seconds } }

    StatSheet(tr("Avg. Response"), Icons.Filled.Timer, blue, onDismiss) {
        Box(Modifier.height(8.dp))
        ResponseTotalsSection(period, currentAvg, deltaSeconds, blue)
        Box(Modifier.height(16.dp))
        PeriodTabs(period) { period = it; selectedBucketId = null }
        Box(Modifier.height(16.dp))
        // Fastest and slowest session inside the current window, for the caption.
        val bestPoint = current.minByOrNull { it.seconds }
        val worstPoint = current.maxByOrNull { it.seconds }
        ResponseChartCard(period, buckets, currentAvg, blue, bestPoint, worstPoint, selectedBucket) {
            selectedBucketId = it
        }
        Box(Modifier.height(16.dp))
        // The distribution covers the same current sessions as the mean.
        ResponseDistributionCard(current, blue)
        Box(Modifier.height(16.dp))
        ResponsePersonalBestCard(bestSession, blue)
        Box(Modifier.height(32.dp))
    }
}

// Response totals section: the average-time header, the mean in minutes and seconds, and the
// change against the last period.
@Composable
private fun ResponseTotalsSection(
    period: StatsPeriod,
    meanSeconds: Double?,
    deltaSeconds: Int?,
    accent: Color,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            periodAverageHeaderLabel(period).tr(),
            color = accent,
            style = AppType.caption,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
        Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.padding(top = 4.dp)) {
            // Mean as m:ss, so 130 s reads "2:10".
            Text(
                meanSeconds?.let { mmss(it) } ?: "—",
                color = if (meanSeconds != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.stat(44.sp, FontWeight.Bold),
            )
            Text("min".tr(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                 style = AppType.stat(18.sp, FontWeight.Medium), modifier = Modifier.padding(start = 8.dp, bottom = 4.dp))
        }
        if (period != StatsPeriod.ALL && deltaSeconds != null) {
            // The arrow + sign convey direction.
            val good = deltaSeconds <= 0  // we WANT downward trend (shorter is better)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
                Icon(
                    if (deltaSeconds > 0) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                    contentDescription = null, tint = if (good) AppTheme.current.success else AppTheme.current.danger,
                    modifier = Modifier.size(16.dp),
                )
                // Zero shows "±0", counts as good and keeps the down arrow.
                Text(
                    if (deltaSeconds > 0) "+$deltaSeconds" else if (deltaSeconds < 0) "$deltaSeconds" else "±0",
                    color = if (good) AppTheme.current.success else AppTheme.current.danger,
                    style = AppType.caption,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 2.dp),
                )
                Text("vs. last period".tr(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                     style = AppType.caption, modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}

// Draws the response-time card: its header row, the mean value, the chart and the caption.
@Composable
private fun ResponseChartCard(
    period: StatsPeriod,
    buckets: List<ResponseTimeBucket>,
    mean: Double?,
    accent: Color,
    fastest: ResponseSession?,
    slowest: ResponseSession?,
    selectedBucket: ResponseTimeBucket?,
    onSelect: (String?) -> Unit,
) {
    Column(Modifier.fillMaxWidth().cardSurface().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("TIME TO START"),
                modifier = Modifier.weight(1f),
                style = AppType.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                letterSpacing = 0.8.sp,
            )
            if (mean != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("mean"), style = AppType.label.copy(fontWeight = FontWeight.Normal), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(mmss(mean), modifier = Modifier.padding(start = 4.dp), style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Box(Modifier.height(12.dp))

        ResponseTimeChart(buckets, accent, selectedBucket?.id, onSelect)

        Box(Modifier.height(12.dp))

        ResponseChartCaption(period, selectedBucket, fastest, slowest, accent)
    }
}

/**
 * Bar chart of the mean response time per bucket. The value axis is computed here from the data,
 * and the drawing happens in drawResponseTimeChart through a remembered lambda; taps map back to
 * buckets with the same 30dp gutter.
 */
@Composable
private fun ResponseTimeChart(
    buckets: List<ResponseTimeBucket>,
    accent: Color,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val chartFill = AppTheme.current.elevatedFill
    val measurer = rememberTextMeasurer()
    val baseLabel = AppType.label
    val 坐标轴 = baseLabel.copy(color = muted.copy(alpha = 0.8f), fontSize = 10.sp, fontWeight = FontWeight.Normal)
    val 目标 = AppType.label.copy(color = accent.copy(alpha = 0.8f), fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
    val 目标文字 = tr("GOAL")
    val 均峰细标 = AppType.label.copy(color = accent)
    // The axis always reaches at least 120 s, the height of the GOAL line.
    val 最大值下限 = 120.0
    // The larger of the biggest bucket mean and 120 s, plus 15% headroom, rounded up to a multiple
    // of 15 s: a biggest mean of 150 s gives 172.5, rounded up to 180.
    val 最大值 = ceil(max(buckets.mapNotNull { it.seconds }.maxOrNull() ?: 最大值下限, 最大值下限) * 1.15 / 15.0) * 15.0
    // About a quarter of the maximum, rounded to a multiple of 15 s: 180 gives 45 and ticks at 0,
    // 45, 90, 135 and 180. At the smallest maximum, 150, the step is also 45 and the top tick is
    // 135.
    val 网格步进 = (最大值 / 4.0 / 15.0).roundToInt() * 15.0
    val 副网格 = if (网格步进 <= 0.0) {
        listOf(0.0)
    } else {
        // Ticks from zero in steps of the grid step, stopping at the maximum.
        generateSequence(0.0) { it + 网格步进 }
            .takeWhile { it <= 最大值 }
            .toList()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val 声明网格 = 副网格
        val 填充 = chartFill
        val 轴样式 = 坐标轴
        val 强调 = accent
        val 强调样式 = 均峰细标

        // The lambda is rebuilt only when one of these keys changes, the selected id included.
        val drawChart = remember(buckets, 最大值, 声明网格, 填充, measurer, 轴样式, 强调, 强调样式, 目标文字, 目标, selectedId) {
            { scope: DrawScope ->
                scope.drawResponseTimeChart(
                    buckets = buckets,
                    yTicks = 声明网格,
                    accent = 强调,
                    measurer = measurer,
                    targetLabel = 目标文字,
                    targetStyle = 目标,
                    gridColor = 填充,
                    tickLabelStyle = 轴样式,
                    yMax = 最大值,
                    selectedId = selectedId,
                    monoStyle = 强调样式,
                )
            }
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .pointerInput(buckets, selectedId) {
                    // A second tap on the selected bar, or a tap on a bucket without a mean,
                    // clears the selection.
                    detectTapGestures { pos ->
                        val 标签宽度 = 30.dp.toPx()
                        if (buckets.isEmpty() || size.width <= 标签宽度) return@detectTapGestures
                        val 单列宽度 = (size.width - 标签宽度) / buckets.size
                        val 命中 = ((pos.x - 标签宽度) / 单列宽度).toInt()
                        val 选中 = buckets.getOrNull(命中)
                        onSelect(if (选中?.seconds == null || 选中.id == selectedId) null else 选中.id)
                    }
                },
        ) {
            drawChart(this)
        }
        // The 30dp start padding matches the gutter, so labels sit under their bars.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 30.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            buckets.forEach { bucket ->
                Text(
                    text = bucket.label,
                    modifier = Modifier.weight(1f),
                    style = AppType.label.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                    color = muted,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws the response chart across the whole canvas height, with zero at the bottom edge and yMax
 * at the top edge and no padding on either.
 */
private fun DrawScope.drawResponseTimeChart(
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
    // Without buckets nothing is drawn, not even the grid.
    if (buckets.isEmpty()) return
    // Linear: 90 s on a 180 s axis sits halfway up.
    fun yOf(seconds: Double): Float =
        (size.height * (1.0 - (seconds / yMax))).toFloat()
    // Time axis on the left.
    val leftAxis = 30.dp.toPx()
    // Each tick gets a solid gridline and an m:ss label in the gutter.
    yTicks.forEach { tick ->
        val s = tick.toDouble()
        val y = yOf(s)
        drawLine(gridColor, Offset(leftAxis, y), Offset(size.width, y),
            strokeWidth = 1.dp.toPx())
        val label = measurer.measure(AnnotatedString(mmss(s)), tickLabelStyle)
        // The label is centered on its line but kept inside the canvas, so the 0 and top labels
        // shift inward.
        val ly = (y - label.size.height / 2f)
            .coerceIn(0f, (size.height - label.size.height).coerceAtLeast(0f))
        drawText(label, topLeft = Offset(0f, ly))
    }
    val n = buckets.size
    val slot = (size.width - leftAxis) / n
    // Bars fill 55% of their slot and are centered in it.
    val barW = slot * 0.55f
    val corner = CornerRadius(6.dp.toPx(), 6.dp.toPx())
    // Buckets without a mean leave their slot empty.
    buckets.forEachIndexed { i, b ->
        val sec = b.seconds ?: return@forEachIndexed
        val left = leftAxis + i * slot + (slot - barW) / 2f
        val top = yOf(sec)
        val isSelected = b.id == selectedId
        // Only the top corners are rounded; the bar runs down to the canvas bottom.
        val path = Path().apply {
            addRoundRect(
                RoundRect(
                    rect = Rect(left, top, left + barW, size.height),
                    topLeft = corner,
                    topRight = corner,
                )
            )
        }
        // Unselected bars are drawn at 25% alpha.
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
            // 4dp above the bar top, but never above the canvas.
            val y = (top - 4.dp.toPx() - label.size.height)
                .coerceAtLeast(0f)
            drawText(label, topLeft = Offset(x, y))
        }
    }

    // Slow reference line at 120 s.
    val slowY = yOf(120.0)
    // Dash and gap are both 4dp, at 70% accent.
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
    // The target label is right-aligned just above the line and kept inside the canvas top.
    drawText(
        target,
        topLeft = Offset(
            x = size.width - target.size.width,
            y = (slowY - 2.dp.toPx() - target.size.height).coerceAtLeast(0f),
        ),
    )
}

/**
 * Caption: the selected bucket's mean, otherwise the fastest and slowest session of the current
 * window with their dates, otherwise a hint.
 */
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
        if (sel != null && secs != null) {
            append(responseLongLabel(period, sel))
            append(": ")
            withStyle(boldAccent) { append(mmss(secs)) }
        } else if (fastest != null && slowest != null) {
            append(tr("Fastest: "))
            withStyle(boldAccent) { append(mmss(fastest.seconds)) }
            // Only the fastest time is styled; the slowest is plain text.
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

/**
 * Same long-label rules as the wake charts, for response buckets: a full date, a seven-day range,
 * a month and year, or the year.
 */
private fun responseLongLabel(period: StatsPeriod, b: ResponseTimeBucket): String {
    return when (period) {
        StatsPeriod.WEEK -> wakeLongDateFmt.format(Date(b.dateMillis))
        StatsPeriod.MONTH -> {
            val start = wakeShortDateFmt.format(Date(b.dateMillis))
            val cal = Calendar.getInstance().apply { timeInMillis = b.dateMillis }
            cal.add(Calendar.DAY_OF_YEAR, 6)
            val end = wakeShortDateFmt.format(cal.time)
            "$start–$end"
        }
        StatsPeriod.YEAR -> wakeMonthYearFmt.format(Date(b.dateMillis))
        StatsPeriod.ALL -> b.label
    }
}

/**
 * Splits the current sessions into under 2 minutes, 2 to under 3 minutes and 3 minutes or more,
 * and shows them as a stacked bar with a legend.
 */
@Composable
private fun ResponseDistributionCard(sessions: List<ResponseSession>, accent: Color) {
    val under2 = sessions.count { it.seconds < 120.0 }
    val twoToThree = sessions.count { it.seconds >= 120.0 && it.seconds < 180.0 }
    val threePlus = sessions.count { it.seconds >= 180.0 }
    // Equals sessions.size, since the three ranges cover every value.
    val total = under2 + twoToThree + threePlus
    Column(modifier = Modifier.fillMaxWidth().cardSurface().padding(16.dp)) {
        Text(
            tr("RESPONSE DISTRIBUTION"),
            style = AppType.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            letterSpacing = 0.8.sp,
        )
        Box(Modifier.height(12.dp))
        // BoxWithConstraints exposes maxWidth, so segments can be sized in dp.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(accent.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp)),
        ) {
            // Stacked bar: each segment takes its share of the full width.
            val denom = total.coerceAtLeast(1)
            val barWidth = maxWidth
            Row(modifier = Modifier.fillMaxWidth()) {
                // Ten sessions split 6/3/1 on a 300dp bar give 180, 90 and 30dp, and the 30dp
                // segment is too narrow for its label. With no sessions every width is 0 and only
                // the tinted background shows.
                DistributionSegment(barWidth * under2 / denom, accent, percent(total, under2))
                DistributionSegment(barWidth * twoToThree / denom, accent.copy(alpha = 0.55f), percent(total, twoToThree))
                DistributionSegment(barWidth * threePlus / denom, accent.copy(alpha = 0.25f), percent(total, threePlus))
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            // Legend labels are translation keys; percentages are rounded one by one, so three
            // equal thirds show 33% each.
            DistributionLegend(accent, "Under 2 min", percent(total, under2), Modifier.weight(1f))
            DistributionLegend(accent.copy(alpha = 0.55f), "2–3 min", percent(total, twoToThree), Modifier.weight(1f))
            DistributionLegend(accent.copy(alpha = 0.25f), "3 min +", percent(total, threePlus), Modifier.weight(1f))
        }
    }
}

/**
 * Rounded share in whole percent, so 1 of 3 gives 33; 0 when total is 0.
 */
private fun percent(total: Int, count: Int): Int =
    if (total > 0) ((count.toDouble() / total) * 100).roundToInt() else 0

// Private composables from the stats detail sheets: one draws a proportional
// bar segment with its percentage label, and the other draws a legend entry
// with a colour swatch, a name and a percentage.

@Composable
private fun DistributionSegment(width: Dp, color: Color, percent: Int) {
    // Zero-width segments are skipped, so an empty range leaves no gap.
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
            Text("$percent%", color = Color.White, maxLines = 1, style = AppType.label)
        }
    }
}

/**
 * Legend entry: a 10dp swatch and the translated label above the percentage.
 */
@Composable
private fun DistributionLegend(
    color: Color,
    label: String,
    percent: Int,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
            Text(
                tr(label),
                style = AppType.label.copy(fontWeight = FontWeight.Normal),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
        Text(
            "$percent%",
            style = AppType.stat(15.sp, FontWeight.Bold),
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

// ============================================================================
// Response time
//
// The personal-best card shows the session's time from alarm to first
// push-up together with the date it was set.
// ============================================================================


@Composable
private fun ResponsePersonalBestCard(session: ResponseSession?, accent: Color) {
    // Trophy badge, title and subtitle on the left, the best time and its date on the right.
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
            Icon(Icons.Filled.EmojiEvents, null, Modifier.size(18.dp), tint = accent)
        }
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
            // An em dash appears until there is a session.
            Text(
                session?.seconds?.let { mmss(it) } ?: "\u2014",
                style = AppType.stat(22.sp, FontWeight.Bold),
                color = accent,
            )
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

/**
 * Every response with a parseable day key and a positive value, as a session at that day's local
 * midnight.
 */
private fun allResponseSessions(responses: Map<String, Double>): List<ResponseSession> =
    responses.mapNotNull { (day, sec) ->
        val ms = dayKeyToMillis(day)
        if (ms != 0L && sec > 0) ResponseSession(ms, sec) else null
    }

/**
 * Chart buckets for response times, built with the same windows, ids and labels as the wake
 * charts.
 */
private fun responseTimeBuckets(
    period: StatsPeriod,
    responses: Map<String, Double>,
    installDate: Date,
): List<ResponseTimeBucket> {
    val cal = startOfToday()
    return when (period) {
        // Seven days, oldest first; the value is the day's stored seconds, or null.
        StatsPeriod.WEEK -> (0..6).reversed().map { offset ->
            val day = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -offset) }
            ResponseTimeBucket(
                id = wakeDayKeyFmt.format(day.time),
                dateMillis = day.timeInMillis,
                label = wakeWeekdayInitialFmt.format(day.time),
                seconds = responses[wakeDayKeyFmt.format(day.time)],
            )
        }
        // Five seven-day windows ending today; each mean covers only the days that have a value.
        StatsPeriod.MONTH -> (0..4).reversed().map { index ->
            val weekStart = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -index * 7 - 6) }
            var sum = 0.0
            var count = 0
            for (dayOffset in 0 until 7) {
                val day = (weekStart.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
                responses[wakeDayKeyFmt.format(day.time)]?.let {
                    sum += it
                    count += 1
                }
            }
            ResponseTimeBucket(
                id = wakeDayKeyFmt.format(weekStart.time),
                dateMillis = weekStart.timeInMillis,
                label = wakeDayMonthFmt.format(weekStart.time),
                seconds = if (count > 0) sum / count else null,
            )
        }
        StatsPeriod.YEAR -> (0..11).reversed().map { offset ->
            val month = (cal.clone() as Calendar).apply {
                set(Calendar.DAY_OF_MONTH, 1)
                // The day of month is set to 1 before stepping back months.
                add(Calendar.MONTH, -offset)
            }
            val key = wakeMonthKeyFmt.format(month.time)
            // Mean of every day key starting with the "yyyy-MM" key.
            val mean = responseTimeBucketsMeanFor(responses, key)
            ResponseTimeBucket(
                id = key,
                dateMillis = month.timeInMillis,
                label = wakeMonthInitialFmt.format(month.time),
                seconds = mean,
            )
        }
        StatsPeriod.ALL -> {
            // Years from install to now, both included.
            val startYear = Calendar.getInstance().apply { time = installDate }.get(Calendar.YEAR)
            val endYear = cal.get(Calendar.YEAR)
            (startYear..endYear).map { year ->
                val yearCal = Calendar.getInstance().apply {
                    clear()
                    set(year, Calendar.JANUARY, 1)
                }
                val prefix = "$year-"
                ResponseTimeBucket(
                    id = year.toString(),
                    dateMillis = yearCal.timeInMillis,
                    label = year.toString(),
                    seconds = responseTimeBucketsMeanFor(responses, prefix),
                )
            }
        }
    }
}

/**
 * Mean of the values whose key starts with prefix, or null when none match.
 */
private fun responseTimeBucketsMeanFor(map: Map<String, Double>, prefix: String): Double? {
    var sum = 0.0
    var count = 0
    for ((k, v) in map) {
        if (k.startsWith(prefix)) {
            sum += v
            count += 1
        }
    }
    return if (count > 0) sum / count else null
}

// ───────────────────────────── Response sessions ───────────────────────────

private fun responseSessions(
    period: StatsPeriod,
    responses: Map<String, Double>,
    prior: Boolean,
): List<ResponseSession> {
    // Sessions of the current window, or of the window before it when prior is true; the day
    // windows match the WEEK and MONTH charts, and YEAR uses twelve-month spans.
    val cal = startOfToday()
    return when (period) {
        StatsPeriod.WEEK -> if (prior) {
            // Days 7 to 13 back; fromDay is included and untilDay is not.
            responseSessionsInDayRange(cal, responses, 7, 14)
        } else {
            responseSessionsInDayRange(cal, responses, 0, 7)
        }
        StatsPeriod.MONTH -> if (prior) {
            // Days 35 to 69 back, the 35 days before the current MONTH window.
            responseSessionsInDayRange(cal, responses, 35, 70)
        } else {
            responseSessionsInDayRange(cal, responses, 0, 35)
        }
        StatsPeriod.YEAR -> if (prior) {
            // From 24 months back up to 12 months back.
            responseSessionsInMonthRange(cal, responses, 24, 12)
        } else {
            // From 12 months back through today.
            responseSessionsInMonthRange(cal, responses, 12, 0)
        }
        StatsPeriod.ALL -> if (prior) {
            // There is no prior window for ALL, so the delta stays null and its row is hidden.
            emptyList()
        } else {
            allResponseSessions(responses)
        }
    }
}

/**
 * One lookup per day offset in [fromDay, untilDay), counted back from today's midnight; days
 * without a positive value are dropped.
 */
private fun responseSessionsInDayRange(
    cal: Calendar,
    responses: Map<String, Double>,
    fromDay: Int,
    untilDay: Int,
): List<ResponseSession> {
    return (fromDay until untilDay).mapNotNull { offset ->
        val day = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -offset) }
        val value = responses[wakeDayKeyFmt.format(day.time)]
        if (value != null && value > 0.0) ResponseSession(day.timeInMillis, value) else null
    }
}

/**
 * Sessions whose day midnight lies in [start, end), with both ends a number of months back from
 * today's midnight.
 */
private fun responseSessionsInMonthRange(
    cal: Calendar,
    responses: Map<String, Double>,
    startMonthsBack: Int,
    endMonthsBack: Int,
): List<ResponseSession> {
    val start = (cal.clone() as Calendar).apply { add(Calendar.MONTH, -startMonthsBack) }
    val end = (cal.clone() as Calendar).apply {
        add(Calendar.MONTH, -endMonthsBack)
        // With endMonthsBack 0, end moves to tomorrow's midnight, so today's session, stamped at
        // today's midnight, falls inside the half-open range.
        if (endMonthsBack == 0) add(Calendar.DAY_OF_YEAR, 1)
    }
    return allResponseSessions(responses).filter { session ->
        session.dayMillis >= start.timeInMillis && session.dayMillis < end.timeInMillis
    }
}

// ───────────────────────────── State setter helpers ────────────────────────

private fun totalWakesSetPeriod(state: MutableState<StatsPeriod>, period: StatsPeriod) {
    state.value = period
}

private fun totalWakesSetSelectedId(state: MutableState<String>, id: String) {
    state.value = id
}

private fun avgWakeTimeSetPeriod(state: MutableState<StatsPeriod>, period: StatsPeriod) {
    state.value = period
}

private fun avgWakeTimeSetSelectedId(state: MutableState<String>, id: String) {
    state.value = id
}

private fun avgResponseSetPeriod(state: MutableState<StatsPeriod>, period: StatsPeriod) {
    state.value = period
}

private fun avgResponseSetSelectedId(state: MutableState<String>, id: String) {
    state.value = id
}

private fun isNotAbove(max: Double, value: Double): Boolean = value <= max

/**
 * Goal as seconds since midnight, comparable with secondsOfDay results; 6:30 gives 23,400.
 */
private fun wakeGoalSeconds(hour: Int, minute: Int): Double {
    return (hour * 3600 + minute * 60).toDouble()
}

/** Shares the lifetime total wakes as a big-stat share card. */
private suspend fun shareWakes(context: Context, lifetimeWakes: Int) {
    // A suspend call run from the button's IO coroutine; the count goes both into the card content
    // and into the message text.
    ShareCard.share(
        context,
        ShareCardContent.TotalWakes(lifetimeWakes),
        "I've woken up on time $lifetimeWakes times on PushClock.",
    )
}

/**
 * A day with a positive response: its local midnight and the response in seconds.
 */
private data class ResponseSession(val dayMillis: Long, val seconds: Double)

/**
 * One response-chart bar; id is the day key, the "yyyy-MM" key or the year text depending on
 * period, and seconds is null when the bucket has no data.
 */
private data class ResponseTimeBucket(
    val id: String,
    val dateMillis: Long,
    val label: String,
    val seconds: Double?,
)

/**
 * One wake-count bar; the builders raise onTime only together with count, so onTime never exceeds
 * count.
 */
private data class WakeCountBucket(
    val id: String,
    val dateMillis: Long,
    val label: String,
    val count: Int,
    val onTime: Int,
)

/**
 * A wake inside the current range: its day key's midnight and its local time of day.
 */
private data class WakeEntry(val dayMillis: Long, val secondsOfDay: Double)

// One cell = one day on the wake heat grid. Future days and days before
// install are flagged separately from the tier.
private data class WakeHeatCell(
    val tier: Int,
    val isFuture: Boolean,
    val isBeforeInstall: Boolean,
)

/**
 * One wake-time dot; avgSecondsOfDay is null for buckets without wakes, which get no dot and
 * cannot be selected.
 */
private data class WakeTimeBucket(
    val id: String,
    val dateMillis: Long,
    val label: String,
    val avgSecondsOfDay: Double?,
)

// ---- Shared scaffolding --------------------------------------------------

/** Full-screen stat sheet: tinted icon, title, actions and close on top, the content scrolling below. */
@Composable
private fun StatSheet(
    title: String,
    icon: ImageVector,
    color: Color,
    onDismiss: () -> Unit,
    actions: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen width instead of the
    // platform dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = AppTheme.current.background) {
            Column(Modifier.fillMaxSize().padding(top = 16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
                    // The title takes the free width, pushing actions and the close button to the
                    // end.
                    Text(title, style = AppType.heading, modifier = Modifier.weight(1f).padding(start = 10.dp))
                    actions()
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, tr("Close"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Content runs inside this scrolling Column, so the callers' children stack
                // vertically and their Box spacers act as gaps.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp),
                ) {
                    content()
                }
            }
        }
    }
}

/** Segmented Week / Month / Year / All tabs. */
@Composable
private fun PeriodTabs(period: StatsPeriod, onChange: (StatsPeriod) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppTheme.current.elevatedFill, RoundedCornerShape(10.dp))
            .padding(3.dp),
    ) {
        // One tab per StatsPeriod entry, in declaration order.
        StatsPeriod.entries.forEach { p ->
            val selected = p == period
            // Tapping the selected tab does nothing, so callers clear their selection only on a
            // real change.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(if (selected) AppTheme.current.surface else Color.Transparent, RoundedCornerShape(8.dp))
                    .pressable(haptic = Haptics.select, role = Role.Tab) { if (!selected) onChange(p) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tr(p.label),
                    style = AppType.label,
                    color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Grid lines every [barCount] wakes up to [maxValue] with their values in the 24dp gutter, then the
 *  bars (55% of a slot); the selected bar is drawn in [accent] with its count above it. */
private fun DrawScope.drawWakeCountBars(
    buckets: List<WakeCountBucket>,
    barCount: Int,
    fill: Color,
    measurer: TextMeasurer,
    labelStyle: TextStyle,
    maxValue: Double,
    selectedId: String?,
    accent: Color,
    selectedLabelStyle: TextStyle,
) {
    // 0 at the canvas bottom and maxValue at the top; on a 0 to 9 axis a count of 6 sits one third
    // of the height from the top.
    fun yOf(value: Double): Float = (size.height * (1.0 - value / maxValue)).toFloat()
    val leftAxis = 24.dp.toPx()
    // Gridlines and labels are drawn even with no buckets, so an empty chart still shows its axis.
    for (i in 0..3) {
        val v = barCount * i
        val y = yOf(v.toDouble())
        drawLine(fill, Offset(leftAxis, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
        val label = measurer.measure(AnnotatedString(v.toString()), labelStyle)
        // Labels are centered on their line but kept inside the canvas.
        val ly = (y - label.size.height / 2f).coerceIn(0f, (size.height - label.size.height).coerceAtLeast(0f))
        drawText(label, topLeft = Offset(0f, ly))
    }
    if (buckets.isEmpty()) return
    val slot = (size.width - leftAxis) / buckets.size
    val barW = slot * 0.55f
    val corner = CornerRadius(6.dp.toPx(), 6.dp.toPx())
    buckets.forEachIndexed { i, b ->
        val left = leftAxis + i * slot + (slot - barW) / 2f
        val top = yOf(b.count.toDouble())
        val isSelected = b.id == selectedId
        // Empty buckets get no bar, but a selected empty bucket still shows its 0 label at the
        // bottom.
        if (b.count > 0) {
            val path = Path().apply {
                addRoundRect(RoundRect(rect = Rect(left, top, left + barW, size.height), topLeft = corner, topRight = corner))
            }
            drawPath(path, color = if (isSelected) accent else accent.copy(alpha = 0.25f))
        }
        if (isSelected) {
            val label = measurer.measure(AnnotatedString(b.count.toString()), selectedLabelStyle)
            val x = (left + barW / 2f - label.size.width / 2f)
                .coerceAtLeast(0f)
                .coerceAtMost((size.width - label.size.width).coerceAtLeast(0f))
            val y = (top - 4.dp.toPx() - label.size.height).coerceAtLeast(0f)
            drawText(label, topLeft = Offset(x, y))
        }
    }
}

/** 95.0 gives "1:35". */
private fun mmss(seconds: Double): String {
    // Negative values become 0, and minutes are not folded into hours: 3,725 gives "62:05".
    val total = seconds.roundToInt().coerceAtLeast(0)
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}

/** Local seconds since midnight of a completion timestamp (epoch seconds). */
private fun secondsOfDay(epochSeconds: Double): Double {
    // Fractions of a second are dropped; a local time of 06:30:15 gives 23,415.
    val cal = Calendar.getInstance().apply { timeInMillis = (epochSeconds * 1000).toLong() }
    return (cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)).toDouble()
}

/** Local midnight of a "yyyy-MM-dd" day key, or 0 when the key doesn't parse. */
private fun dayKeyToMillis(key: String): Long =
    runCatching { wakeDayKeyFmt.parse(key)?.time }.getOrNull() ?: 0L

/** 24-hour "HH:mm" of a time of day in seconds; values outside one day wrap around. */
private fun formatTimeOfDayHhMm(secondsOfDay: Int): String {
    // floorMod keeps negatives in range: -540 s is -9 minutes, which becomes 1,431, or 23:51.
    val minutes = Math.floorMod(secondsOfDay / 60, 24 * 60)
    return "%02d:%02d".format(minutes / 60, minutes % 60)
}
