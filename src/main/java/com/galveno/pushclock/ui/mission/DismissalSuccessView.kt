/*
 * Renders the celebration screen shown after dismissal: it plays a sound once, fades in its text,
 * stats card and button in stages, plays a checkmark animation once and layers confetti over
 * everything. DismissalSuccessView keeps three Animatable alphas that its LaunchedEffects move
 * from 0 to 1, each with a later delay than the last. The stats row pairs a metric supplied by the
 * caller with the elapsed time. StatColumn lays out each stat, and formatElapsed turns the elapsed
 * milliseconds into minutes and seconds. onAppear runs once on entry, and onStartDay runs only on
 * a button tap.
 */
package com.galveno.pushclock.ui.mission

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.components.ConfettiView
import com.galveno.pushclock.ui.components.LottieAnimationBox
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import kotlin.Unit

/**
 * Shown after the alarm has been dismissed, with confetti drawn on top.
 * The hero illustration uses the Lottie animation checkmark_celebration.
 */
@Composable
fun DismissalSuccessView(
    metricLabel: String,
    metricValue: String,
    elapsedMs: Long,
    onStartDay: () -> Unit,
    onAppear: () -> Unit = {},
) {
    // The alphas are remembered so that recomposition keeps the animated values instead of
    // resetting them. Each one starts at 0, fully invisible.
    val textAlpha = remember { Animatable(0f) }
    val cardAlpha = remember { Animatable(0f) }
    val buttonAlpha = remember { Animatable(0f) }
    val contentColor = MaterialTheme.colorScheme.onBackground

    // Plays the dismissal fanfare when the screen appears and releases it when it leaves.
    val ctx = LocalContext.current
    // Keyed on Unit, the effect runs once per entry into composition. onDispose releases the
    // player when the screen leaves, even if the sound has not finished.
    DisposableEffect(Unit) {
        // MediaPlayer.create returns null when creation fails, hence the safe calls below. The
        // alarm usage routes the sound through the alarm stream.
        val player = MediaPlayer.create(
            ctx,
            R.raw.trumpets,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
            AudioManager.AUDIO_SESSION_ID_GENERATE,
        )
        player?.start()
        // runCatching swallows any exception from release, so disposal never throws.
        onDispose { runCatching { player?.release() } }
    }

    LaunchedEffect(Unit) { onAppear() }
    // The delays are staggered by 300 ms. Measured from entry, the text fades in over 400–800 ms,
    // the card over 700–1100 ms and the button over 1000–1400 ms. Each key is a remembered object,
    // so each animation runs once.
    LaunchedEffect(textAlpha) { textAlpha.animateTo(1f, tween(400, delayMillis = 400)) }
    LaunchedEffect(cardAlpha) { cardAlpha.animateTo(1f, tween(400, delayMillis = 700)) }
    LaunchedEffect(buttonAlpha) { buttonAlpha.animateTo(1f, tween(400, delayMillis = 1000)) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MissionHeader(color = contentColor)

            // This spacer and the one after the stats row take equal weights, so they split the
            // leftover height evenly around the middle content.
            Spacer(Modifier.weight(1f))

            Box(
                modifier = Modifier.fillMaxWidth().height(220.dp),
                contentAlignment = Alignment.Center,
            ) {
                // requiredSize ignores the constraint of the 220 dp box, so the animation is laid
                // out at 450 dp and centered over the box rather than shrunk.
                LottieAnimationBox(
                    resId = R.raw.checkmark_celebration,
                    modifier = Modifier.requiredSize(450.dp),
                    iterations = 1,
                )
            }

            Text(
                tr("Alarm turned off!"),
                modifier = Modifier.padding(top = 28.dp).alpha(textAlpha.value),
                textAlign = TextAlign.Center,
                color = contentColor,
                style = AppType.title,
            )
            Text(
                tr("Your alarm is now off. You're wide\nawake and ready to win the day."),
                modifier = Modifier.padding(top = 10.dp).alpha(textAlpha.value),
                textAlign = TextAlign.Center,
                color = contentColor.copy(alpha = 0.65f),
                style = AppType.headline,
            )

            // Stats: metric value | vertical rule | time taken.
            Row(
                modifier = Modifier
                    .padding(top = 32.dp)
                    .fillMaxWidth()
                    .alpha(cardAlpha.value)
                    .background(contentColor.copy(alpha = 0.06f), AppShapes.card)
                    .padding(vertical = 18.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both columns have weight 1f, so they split the width left after the 1 dp rule
                // equally.
                StatColumn(label = metricLabel, value = metricValue, modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .height(40.dp)
                        .width(1.dp)
                        .background(contentColor.copy(alpha = 0.12f)),
                )
                // For example, 83,500 ms formats as "1:23", and the appended suffix makes it
                // "1:23s".
                StatColumn(
                    label = tr("TIME TAKEN"),
                    value = formatElapsed(elapsedMs) + "s",
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.weight(1f))

            ThreeDButton(
                text = tr("Start My Day"),
                onClick = onStartDay,
                variant = ThreeDButtonVariant.Green,
                modifier = Modifier.padding(bottom = 32.dp).alpha(buttonAlpha.value),
            )
        }

        // As the Box's last child, the confetti draws above the whole column.
        ConfettiView()
    }
}

/**
 * Shows a muted, letter-spaced label above a bold 20 sp value. The caller's modifier carries the
 * row weight.
 */
@Composable
private fun StatColumn(label: String, value: String, modifier: Modifier = Modifier) {
    val contentColor = MaterialTheme.colorScheme.onBackground
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            color = contentColor.copy(alpha = 0.5f),
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
            style = AppType.label,
        )
        Text(
            value,
            modifier = Modifier.padding(top = Spacing.xs),
            textAlign = TextAlign.Center,
            color = contentColor,
            style = AppType.stat(size = 20.sp, weight = FontWeight.Bold),
        )
    }
}

private fun formatElapsed(ms: Long): String {
    // Integer division drops partial seconds, so 59,999 ms counts as 59 s. Minutes are never
    // capped: 3,725,000 ms gives 62 minutes and 5 seconds.
    val total = (ms / 1000L).toInt()
    val m = total / 60
    val s = total % 60
    // padStart keeps the seconds at two digits, so a total of 65 s gives "1:05".
    return "$m:${s.toString().padStart(2, '0')}"
}
