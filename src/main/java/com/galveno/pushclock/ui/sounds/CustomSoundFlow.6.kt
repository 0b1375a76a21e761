package com.galveno.pushclock.ui.sounds

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val HandleBarWidth = 6.dp
private val HandleHitWidth = 44.dp // bar + swipe margin each side

// ── Waveform + trim ───────────────────────────────────────────────────────────

@Composable
private fun BoxWithConstraintsScope.waveformTrimmerContent(
    density: Density,
    startMs: Long,
    endMs: Long,
    durationMs: Long,
    onRangeChanged: (start: Long, end: Long) -> Unit,
    amplitudes: List<Float>,
) {
    // Example: 15000ms of a 30000ms clip on a 300dp track gives 150dp.
    fun msToX(posMs: Long): Dp = (posMs.toFloat() / durationMs * maxWidth.value).dp

    // Drag deltas arrive in pixels, so the ms conversion needs the width in pixels too.
    val trackWidthPx = with(density) { maxWidth.toPx() }
    // With no amplitudes, shows 60 flat placeholder bars.
    val bars = amplitudes.ifEmpty { List(60) { 0.15f } }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        bars.forEach { amp ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(amp.coerceIn(0.04f, 1f))
                    .background(
                        Color.White.copy(alpha = 0.45f),
                        RoundedCornerShape(1.dp),
                    )
            )
        }
    }

    Box(
        modifier = Modifier
            .width(msToX(startMs))
            .fillMaxHeight()
            .background(Color.Black.copy(alpha = 0.55f)),
    )

    Box(
        modifier = Modifier
            .offset(x = msToX(endMs))
            .width(maxWidth - msToX(endMs))
            .fillMaxHeight()
            .background(Color.Black.copy(alpha = 0.55f)),
    )

    // Start stays between 0 and 500ms before end.
    TrimHandle(
        barX = msToX(startMs),
        trackWidth = maxWidth,
        onDrag = { dx ->
            val newStart = (startMs + dxToMs(trackWidthPx, durationMs, dx))
                .coerceIn(0L, endMs - 500L)
            onRangeChanged(newStart, endMs)
        },
    )

    // End stays at least 500ms after start and at most 30s after start, never past durationMs.
    TrimHandle(
        barX = msToX(endMs) - HandleBarWidth,
        trackWidth = maxWidth,
        onDrag = { dx ->
            val newEnd = (endMs + dxToMs(trackWidthPx, durationMs, dx))
                .coerceIn(startMs + 500L, minOf(durationMs, 30_000L + startMs))
            onRangeChanged(startMs, newEnd)
        },
    )
}

@Composable
private fun TrimHandle(
    barX: Dp,
    trackWidth: Dp,
    onDrag: (deltaX: Float) -> Unit,
) {
    // pointerInput(Unit) never restarts, so the drag lambda reads this state to reach the latest
    // onDrag and its current startMs/endMs.
    val currentOnDrag = rememberUpdatedState(onDrag)
    // Centres the 44dp hit area on the 6dp bar, clamped to the track. A bar at 0dp gives -19dp,
    // clamped to 0; on a track narrower than 44dp it stays at 0.
    val hitLeft = (barX - (HandleHitWidth - HandleBarWidth) / 2f)
        .coerceIn(0.dp, (trackWidth - HandleHitWidth).coerceAtLeast(0.dp))

    Box(
        modifier = Modifier
            .offset(x = hitLeft)
            .width(HandleHitWidth)
            .fillMaxHeight()
            .pointerInput(Unit) {
                detectHorizontalDragGestures { _, dx -> currentOnDrag.value(dx) }
            },
    )

    Box(
        modifier = Modifier
            .offset(x = barX)
            .width(HandleBarWidth)
            .fillMaxHeight()
            .clip(RoundedCornerShape(3.dp))
            .background(getAccent()),
    )
}

private fun formatMs(ms: Long): String {
    val s = (ms / 1000).toInt()
    // Seconds are truncated: 75999ms gives "1:15".
    return "${s / 60}:" + (s % 60).toString().padStart(2, '0')
}
