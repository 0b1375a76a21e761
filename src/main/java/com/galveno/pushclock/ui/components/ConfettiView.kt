/*
 * Renders a full-screen confetti burst. Eighty particles are made once, and a frame loop publishes
 * the seconds elapsed since the first frame. On each redraw the canvas recomputes every particle's
 * position, rotation and fade from that single time value.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate

@Composable
fun ConfettiView() {
    // Remembering the list keeps the random layout stable across recompositions.
    val particles = remember { List(80) { ConfettiParticle.random(it) } }
    var elapsed by remember { mutableStateOf(0f) }

    // Drive animation with frame callback
    LaunchedEffect(Unit) {
        // Taking the first frame's timestamp as zero makes elapsed start at 0, whenever the effect
        // launches.
        val startNanos = withFrameNanos { it }
        while (true) {
            val frameNanos = withFrameNanos { it }
            // The draw block reads this state, so writing it redraws the canvas every frame. The
            // loop only stops when the effect leaves composition.
            elapsed = (frameNanos - startNanos) / 1_000_000_000f
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val t = elapsed

        for (p in particles) {
            // Particles whose delay has not yet passed are skipped.
            val particleTime = t - p.delay
            if (particleTime < 0f) continue

            val x = p.startX * w + p.driftSpeed * particleTime
            // Fall with constant acceleration. With h = 2000, startY = -0.1, fallSpeed = 100 and 2
            // s elapsed, y = -200 + 200 + 240 = 240.
            val y = p.startY * h + p.fallSpeed * particleTime + 60f * particleTime * particleTime
            // Pieces more than 20 px below the bottom edge are no longer drawn.
            if (y > h + 20f) continue

            // Fades linearly over lifetime. At 3 s of particle time with a 2.5 s lifetime, the
            // value clamps to 0.
            val alpha = (1f - (t - p.delay) / p.lifetime).coerceIn(0f, 1f)
            val rotation = p.rotationSpeed * particleTime

            rotate(degrees = rotation, pivot = Offset(x, y)) {
                drawRoundRect(
                    color = p.color,
                    topLeft = Offset(x - p.width / 2f, y - p.height / 2f),
                    size = Size(p.width, p.height),
                    cornerRadius = CornerRadius(2f),
                    alpha = alpha,
                )
            }
        }
    }
}
