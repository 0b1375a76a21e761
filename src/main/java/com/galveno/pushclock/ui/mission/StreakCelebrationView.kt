/*
 * Shows an animated streak celebration: a flame animation, a number that counts up to the streak,
 * a seven-day status row and a Done button that hands control back through onDone. Separate
 * Animatable values, each driven by its own LaunchedEffect with its own start delay, make the
 * parts appear in turn. The flame shows first at about 100 ms, the count starts at 500 ms, the
 * tracker at 1000 ms and the button at 1400 ms. The count-up writes to displayedStreak, which
 * drives both the counter and the singular or plural label beneath it.
 */
package com.galveno.pushclock.ui.mission

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.R
import com.galveno.pushclock.data.DayStatus
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Weekday
import com.galveno.pushclock.ui.components.LottieAnimationBox
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType

import kotlinx.coroutines.delay

/**
 * Streak celebration screen: flame Lottie, counting streak counter,
 * mini week tracker, and a single Done CTA to acknowledge.
 */
@Composable
fun StreakCelebrationView(
    streak: Int,
    weekStatuses: Map<Weekday, DayStatus>,
    onDone: () -> Unit,
) {
    // The current View is kept only to call performHapticFeedback for the tick on each count step
    // and the stronger pulse at the end.
    val haptic = LocalView.current

    // Staggered entrances so the screen unfolds in beats instead of all
    // at once: flame first, then the counter, then tracker and button.
    val flameAlpha = remember { Animatable(0f) }
    // Starts slightly smaller, so the flame grows to full size while it fades in over the same 300
    // ms.
    val flameScale = remember { Animatable(0.8f) }
    // Stays at 1 until the count-up finishes, then overshoots and settles back as a final pulse.
    val numberScale = remember { Animatable(1f) }
    val trackerAlpha = remember { Animatable(0f) }
    val buttonAlpha = remember { Animatable(0f) }
    // Holds the number on screen, not the real streak; the counter and the day/days label both
    // read it, so they change together.
    val displayedStreak = remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) {
        flameAlpha.animateTo(1f, tween(300, delayMillis = 100))
    }
    LaunchedEffect(Unit) {
        flameScale.animateTo(1f, tween(300, delayMillis = 100))
    }
    // Keyed on streak, so a new streak value cancels any running count and restarts it from 0.
    LaunchedEffect(streak) {
        displayedStreak.intValue = 0
        delay(500)
        // With a zero or negative streak the counter stays at 0, with no ticks and no pulse.
        if (streak <= 0) return@LaunchedEffect
        // Count up with a tick per step, speeding up towards the end.
        for (value in 1..streak) {
            displayedStreak.intValue = value
            haptic.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            // No wait follows the last value, so the final haptic and pulse come right after the
            // target is shown.
            if (value < streak) {
                val progress = value.toFloat() / streak
                // The gap shrinks as progress rises; for streak 5 the waits are 120, 100, 80 and
                // 60 ms after values 1 to 4.
                val delayMs = 140f - 100f * progress
                delay(delayMs.toLong().coerceAtLeast(28L))
            }
        }
        haptic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // Each animateTo suspends until it ends, so the quick, bouncy grow to 1.25 finishes before
        // the slower settle back to 1 starts.
        numberScale.animateTo(1.25f, spring(dampingRatio = 0.4f, stiffness = 1500f))
        numberScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f))
    }
    // Each fade has its own fixed delay, measured from when the screen first composes, not from
    // the end of the count.
    LaunchedEffect(Unit) { trackerAlpha.animateTo(1f, tween(400, delayMillis = 1000)) }
    LaunchedEffect(Unit) { buttonAlpha.animateTo(1f, tween(400, delayMillis = 1400)) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MissionHeader(color = MaterialTheme.colorScheme.onBackground)

            Spacer(Modifier.weight(1f))

            LottieAnimationBox(
                resId = R.raw.flame,
                modifier = Modifier
                    .size(220.dp)
                    .alpha(flameAlpha.value)
                    .scale(flameScale.value),
            )
            // Each new count slides in from below while the old number slides out upward, so
            // counting up looks like a rolling counter.
            AnimatedContent(
                targetState = displayedStreak.intValue,
                transitionSpec = {
                    (slideInVertically(tween(150)) { it } + fadeIn(tween(150))) togetherWith
                        (slideOutVertically(tween(150)) { -it } + fadeOut(tween(150)))
                },
                label = "streakCounter",
                modifier = Modifier.scale(numberScale.value),
            ) { value ->
                Text(
                    text = value.toString(),
                    style = AppType.stat(72.sp, FontWeight.Black),
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
            // The wording follows the displayed number, so it reads singular only while 1 is on
            // screen; the English phrase is passed to tr as the lookup key.
            val streakSuffix = if (displayedStreak.intValue == 1) "day streak" else "days streak"
            Text(
                text = tr(streakSuffix),
                style = AppType.headline.copy(brush = flameGradient, fontSize = 18.sp),
            )

            Spacer(Modifier.height(28.dp))

            // 7-day mini tracker showing this week's day statuses; it's not
            // interactive on this screen.
            Row(
                modifier = Modifier.fillMaxWidth().alpha(trackerAlpha.value),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // All weekdays are drawn in the order Weekday declares them; a day missing from
                // the map is drawn as PENDING.
                for (wd in Weekday.entries) {
                    val status = weekStatuses[wd] ?: DayStatus.PENDING
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = wd.initial,
                            style = AppType.label,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Only completed days get a filled circle in the success colour; every
                        // other status gets a faint outline.
                        val ring = if (status == DayStatus.COMPLETED) {
                            Modifier.background(AppTheme.current.success)
                        } else {
                            Modifier.border(
                                1.5.dp,
                                MaterialTheme.colorScheme.onBackground.copy(alpha = 0.25f),
                                CircleShape,
                            )
                        }
                        // The clip comes before the ring modifier, so the filled background of a
                        // completed day is clipped to the circle.
                        Box(
                            modifier = Modifier.size(36.dp).clip(CircleShape).then(ring),
                            contentAlignment = Alignment.Center,
                        ) {
                            when (status) {
                                DayStatus.COMPLETED -> Icon(
                                    Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.White,
                                )
                                // A frozen day keeps the outline and adds a snowflake in the
                                // theme's freeze colour.
                                DayStatus.FROZEN -> Icon(
                                    Icons.Filled.AcUnit,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = AppTheme.current.freeze,
                                )
                                // Missed and pending days look the same here, as an empty outlined
                                // circle.
                                DayStatus.MISSED, DayStatus.PENDING -> {}
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.weight(1f))

            // The button keeps the page's green variant and reports taps only through onDone; the
            // screen holds no state of its own for being dismissed.
            ThreeDButton(
                text = tr("Done"),
                onClick = onDone,
                modifier = Modifier
                    .padding(bottom = 32.dp)
                    .alpha(buttonAlpha.value),
                variant = ThreeDButtonVariant.Green,
            )
        }
    }
}

/**
 * A Composable getter, because it reads AppTheme.current; remember keyed on the palette builds the
 * warning-to-flameDeep vertical gradient again only when the theme palette changes.
 */
private val flameGradient: Brush
    @Composable
    get() {
        val palette = AppTheme.current
        return remember(palette) {
            Brush.verticalGradient(colors = listOf(palette.warning, palette.flameDeep))
        }
    }
