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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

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
    val 最大值下限 = 120.0
    // Headroom of 15% over the largest non-null bucket, never below 120 s, rounded up to a
    // multiple of 15. For example, a max of 200 gives 230 and then 240; empty or all-null buckets
    // give 138 and then 150.
    val 最大值 = ceil(max(buckets.mapNotNull { it.seconds }.maxOrNull() ?: 最大值下限, 最大值下限) * 1.15 / 15.0) * 15.0
    // About four grid steps, each a multiple of 15. For example, 240 gives 60, and 150 gives
    // 37.5/15 = 2.5, which rounds to 3 steps of 15, so 45.
    val 网格步进 = (最大值 / 4.0 / 15.0).roundToInt() * 15.0
    // A zero step would never pass the max and the sequence would not end, so fall back to a
    // single baseline.
    val 副网格 = if (网格步进 <= 0.0) {
        listOf(0.0)
    } else {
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

        // Keyed on every value the draw uses, so the lambda is rebuilt whenever any of them
        // changes.
        val drawChart = remember(buckets, 最大值, 声明网格, 填充, measurer, 轴样式, 强调, 强调样式, 目标文字, 目标, selectedId) {
            { scope: DrawScope ->
                drawResponseTimeCanvas(
                    buckets = buckets,
                    gridLines = 声明网格,
                    accent = 强调,
                    measurer = measurer,
                    goalText = 目标文字,
                    goalStyle = 目标,
                    elevatedFill = 填充,
                    axisStyle = 轴样式,
                    chartMax = 最大值,
                    selectedId = selectedId,
                    accentLabelStyle = 强调样式,
                    scope = scope,
                )
            }
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .pointerInput(buckets, selectedId) {
                    detectTapGestures { pos ->
                        val 标签宽度 = 30.dp.toPx()
                        if (buckets.isEmpty() || size.width <= 标签宽度) return@detectTapGestures
                        val 单列宽度 = (size.width - 标签宽度) / buckets.size
                        val 命中 = ((pos.x - 标签宽度) / 单列宽度).toInt()
                        // Taps past the last column give null here and clear the selection.
                        val 选中 = buckets.getOrNull(命中)
                        // Tapping an empty bucket or the selected one deselects.
                        onSelect(if (选中?.seconds == null || 选中.id == selectedId) null else 选中.id)
                    }
                },
        ) {
            drawChart(this)
        }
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
