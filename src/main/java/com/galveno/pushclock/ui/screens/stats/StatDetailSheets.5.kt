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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import kotlin.math.ceil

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
    val maxWake = buckets.maxOfOrNull { it.count } ?: 0
    // Rounds the scale up to a multiple of 3, never below 3, so an empty list still gets a nonzero
    // maximum. For example, a top count of 7 gives ceil(7 / 3.0) = 3 and maxValue 9, and a top
    // count of 0 gives maxValue 3.
    val maxBarCount = maxOf(ceil(maxWake / 3.0).toInt(), 1)
    val maxValue = (maxBarCount * 3).toDouble()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        // The pointerInput keys restart the tap detector whenever buckets or selectedId change, so
        // the handler never compares against stale values.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .pointerInput(buckets, selectedId) {
                    // Taps map to a bucket slot right of the 24dp leading gutter;
                    // tapping the selected bucket (or no bucket) clears the selection.
                    detectTapGestures { tap ->
                        val leadingPx = 24.dp.toPx()
                        // Returns early so the slot division never runs with zero buckets or a
                        // non-positive width.
                        if (buckets.isEmpty() || size.width <= leadingPx) return@detectTapGestures
                        val slot = (size.width - leadingPx) / buckets.size
                        // Integer truncation maps a tap up to one slot left of the gutter to index
                        // 0. Taps further out give an index outside the list, which yields null
                        // and clears the selection.
                        val index = ((tap.x - leadingPx) / slot).toInt()
                        val tappedId = buckets.getOrNull(index)?.id
                        onSelect(if (tappedId == selectedId) null else tappedId)
                    }
                },
        ) {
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
        // The 24dp start padding and equal weights line each label up with its bar slot.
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
