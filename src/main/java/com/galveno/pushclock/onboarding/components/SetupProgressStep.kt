/*
 * Shows a timed onboarding screen that fills a progress bar from 0 to 100% over about ten seconds
 * and then calls onComplete. One coroutine, started on first composition, owns the timing. It
 * advances a local float, writes it into the remembered progress state and fires haptics. The
 * percentage text, bar width, step label and checklist rows are all recomputed from that one state
 * value on each recomposition, and the coroutine is the only place that writes it.
 */
package com.galveno.pushclock.onboarding.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import kotlinx.coroutines.delay

/**
 * This is a getter rather than a stored value, so the success colour is read from the current
 * theme at each use inside composition.
 */
private val Green: Color
    @Composable get() = AppTheme.current.success

@Composable
fun SetupProgressStep(onComplete: () -> Unit) {
    val haptics = LocalHapticFeedback.current
    val steps = listOf(
        tr("Eliminate Snoozing"),
        tr("Creating Smart Alarm"),
        tr("Personalized Wake-Up Plan"),
        tr("Push-Up Calibration"),
        tr("Morning Routine Ready")
    )

    // There is one threshold per entry in steps, in the same order. A step counts as done once
    // progress reaches its threshold.
    val thresholds = remember { listOf(0.15f, 0.35f, 0.55f, 0.75f, 0.90f) }
    var progress by remember { mutableFloatStateOf(0f) }

    // Keyed on Unit, so the sequence runs once while the screen stays composed. If the screen
    // leaves composition, the coroutine is cancelled and onComplete is not called; on re-entry the
    // sequence restarts from zero.
    LaunchedEffect(Unit) {
        // Progress is advanced locally and mirrored into the state each tick
        var current = 0f
        var lastPct = 0
        var lastStepCount = 0
        // At 0.005 per 50 ms tick it takes about 200 ticks, roughly ten seconds. coerceAtMost caps
        // the last step at 1f, so the loop ends even if float addition overshoots.
        while (current < 1f) {
            delay(50)
            current = (current + 0.005f).coerceAtMost(1f)
            progress = current
            // pct rises by about half a point per tick, so the light haptic fires roughly every
            // other tick, once per whole percent.
            val pct = (current * 100).toInt()
            if (pct > lastPct) {
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                lastPct = pct
            }
            // The stronger haptic fires only on the tick that crosses a new threshold, for example
            // the tick that brings current to 0.15 or past it, lifting stepCount from 0 to 1.
            val stepCount = thresholds.count { current >= it }
            if (stepCount > lastStepCount) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                lastStepCount = stepCount
            }
        }
        // Holds the screen at 100% briefly before handing control on.
        delay(800)
        onComplete()
    }

    val percent = (progress * 100).toInt()
    // This is the same count as in the loop, but it is read from state so it drives the checklist
    // rows.
    val completedCount = thresholds.count { progress >= it }

    // The label boundaries match the second to fifth thresholds, so the label names the most
    // recently revealed step. At 0.4, two rows show and the label is steps[1]; below 0.15, no rows
    // show but steps[0] is already named.
    val currentStepText = when {
        progress < 0.35f -> steps[0]
        progress < 0.55f -> steps[1]
        progress < 0.75f -> steps[2]
        progress < 0.90f -> steps[3]
        else -> steps[4]
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 1f and 2f weights split the leftover height so the content sits one third of the way
        // down the free space.
        Spacer(Modifier.weight(1f))

        Text(
            text = tr("We're setting everything\nup for you"),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 34.sp,
            maxLines = 2,
            autoSize = TextAutoSize.StepBased(minFontSize = 22.sp, maxFontSize = 28.sp)
        )

        Spacer(Modifier.height(40.dp))

        Text(
            text = "$percent%",
            style = AppType.stat(56.sp, FontWeight.Bold),
            color = MaterialTheme.colorScheme.onSurface
        )

        Spacer(Modifier.height(16.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(AppTheme.current.elevatedFill)
        ) {
            // The inner bar's width is the progress fraction of the track, and coerceIn keeps that
            // fraction within 0 to 1.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.onSurface)
            )
        }

        Spacer(Modifier.height(12.dp))

        Text(
            text = currentStepText,
            style = AppType.subtext,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(Modifier.height(40.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start
        ) {
            steps.forEachIndexed { index, step ->
                val alpha by animateFloatAsState(
                    targetValue = if (index < completedCount) 1f else 0f,
                    label = "reveal$index"
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(alpha),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Green
                    )
                    Text(
                        text = tr(step),
                        fontWeight = FontWeight.Medium,
                        style = AppType.body
                    )
                }
            }
        }

        Spacer(Modifier.weight(2f))
    }
}
