package com.galveno.pushclock.ui.mission

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim
import com.galveno.pushclock.ui.theme.brandMental
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

// Shared scaffolding for multi-step "do the task to stop the alarm" missions:
// progress track header, success/try-again feedback line, shake animation and dev skip.

// The top progress track + "of N" count, styled like the puzzle headers.
// [accent] tints the filled part of the bar — default brandMental.
@Composable
fun MissionProgressHeader(
    label: String,
    current: Int,
    target: Int,
    modifier: Modifier = Modifier,
    accent: Color = brandMental,
) {
    val onSurface = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                color = onSurface,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.4.sp,
                style = AppType.label,
            )
            // With a single step (or a target of 0 or less) neither the count nor the track is
            // drawn.
            if (target > 1) {
                // Shows the step being worked on, one-based, capped at target: with target 3,
                // current 0 reads "1 of 3", and current 2 or 3 both read "3 of 3". The bar below
                // uses current itself, so it trails the count by one step.
                val done = minOf(current + 1, target)
                Text("$done ${tr("of")} $target", color = onSurface, fontWeight = FontWeight.SemiBold, style = AppType.caption)
            }
        }
        // This guard also keeps a zero target out of the division below.
        if (target > 1) {
            // Eases from the previous fraction over 250 ms. fillMaxWidth takes a fraction within
            // 0..1, so current must stay between 0 and target: current 1 of target 4 fills a
            // quarter.
            val progress by animateFloatAsState(current.toFloat() / target, tween(250), label = "progress")
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.15f), RoundedCornerShape(3.dp)),
            ) {
                // The filled part sits inside the 15% track and uses the same 3.dp corners, so the
                // two shapes line up at the left edge.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .background(accent, RoundedCornerShape(3.dp)),
                )
            }
        }
    }
}

// Fixed-height success/try-again line under the content (text resolved synchronously from
// the localized store). Empty transparent line when there's no feedback — keeps layout still.
@Composable
fun MissionFeedbackText(
    feedback: Pair<String, Color>?,
    modifier: Modifier = Modifier,
) {
    Text(
        feedback?.first?.let { tr(it) }.orEmpty(),
        modifier = modifier.height(18.dp),
        color = feedback?.second ?: Color.Transparent,
        fontWeight = FontWeight.SemiBold,
        style = AppType.subtext,
    )
}

// The shared "wrong tap" shake: a horizontal wiggle driven by an Animatable the callers
// drive. [amplitude] is the px swing.
fun Modifier.missionShake(
    shake: Animatable<Float, AnimationVector1D>,
    amplitude: Float = 8f,
): Modifier = offset { IntOffset((sin(shake.value * 3f * 2f * PI).toFloat() * amplitude).roundToInt(), 0) }

// Dev-only "skip" button; calls [onSkip].
@Composable
fun MissionDevSkip(onSkip: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(
        onClick = onSkip,
        modifier = modifier.background(Scrim.onMediaLight, RoundedCornerShape(8.dp)),
        content = { Text("dev: skip →", color = Color.White, fontSize = 11.sp) },
    )
}
