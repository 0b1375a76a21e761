/*
 * Gives any element a clickable behavior without the default ripple, showing a press by shrinking
 * and fading it instead, and plays a haptic before running the click. The clickable reports
 * presses through a remembered interaction source. A coroutine turns those presses into a pressed
 * flag that lingers briefly after release. Two animations follow the flag toward scale 0.98 and
 * alpha 0.85, or back to 1, and are applied ahead of the click handling.
 */
package com.galveno.pushclock.ui.theme

import android.os.SystemClock
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import com.galveno.pushclock.ui.Haptics
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val PressedScale = 0.98f

private const val PressedAlpha = 0.85f

private const val PressMillis = 120

/**
 * With this value, a tap released after 30 ms keeps the pressed look for another 60 ms, while a
 * press held 90 ms or longer clears at once.
 */
private const val MinHoldMillis = 90L

@Composable
fun Modifier.pressable(
    enabled: Boolean = true,
    haptic: HapticFeedbackType? = Haptics.tap,
    role: Role? = Role.Button,
    onClick: () -> Unit,
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    // Holds the visible pressed state apart from the interaction source so it can lag behind a
    // release.
    val real = remember { mutableStateOf(false) }
    val feedback = LocalHapticFeedback.current

    // Keyed on the remembered source, so it collects for as long as the modifier stays in
    // composition, and its delayed jobs are cancelled with it.
    LaunchedEffect(interactionSource) {
        var downAtMillis = 0L
        var releaseJob: Job? = null
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    // Stops a pending delayed clear from a previous tap so it cannot switch off
                    // the look during a new press.
                    releaseJob?.cancel()
                    downAtMillis = SystemClock.uptimeMillis()
                    real.value = true
                }
                is PressInteraction.Release, is PressInteraction.Cancel -> {
                    // Keep the pressed look for at least MinHoldMillis so quick taps stay visible.
                    val heldFor = SystemClock.uptimeMillis() - downAtMillis
                    // Held 30 ms gives a wait of 60 ms; held 200 ms gives -110, which is clamped
                    // to 0.
                    val wait = (MinHoldMillis - heldFor).coerceAtLeast(0L)
                    // Launched as a child job so that collection keeps receiving presses while the
                    // delay runs.
                    releaseJob = launch {
                        if (wait > 0) delay(wait)
                        real.value = false
                    }
                }
                else -> Unit
            }
        }
    }

    val rawScale by animateFloatAsState(
        targetValue = if (real.value) PressedScale else 1f,
        animationSpec = tween(PressMillis),
        label = "pressableScale",
    )
    val rawAlpha by animateFloatAsState(
        targetValue = if (real.value) PressedAlpha else 1f,
        animationSpec = tween(PressMillis),
        label = "pressableAlpha",
    )

    return this
        .scale(rawScale)
        .alpha(rawAlpha)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = role,
        ) {
            // A null haptic skips feedback; otherwise it fires before the click callback.
            haptic?.let { feedback.performHapticFeedback(it) }
            onClick()
        }
}
