/*
 * Draws a pressable button with a raised look: a darker base slab sits below a face slab, and
 * pressing slides the face down onto the base. The text overload wraps the content overload, which
 * picks colors from the variant (or disabled tones), adds a haptic tick on press and passes
 * everything to ThreeDSurface. ThreeDSurface owns the interaction source, a pressed flag and an
 * animated offset. A coroutine watching press events sets the flag, and the layout reads the
 * offset. darkenedForBase derives a base shade from a face color.
 */
package com.galveno.pushclock.ui.components

import android.os.SystemClock
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Elevation
import com.galveno.pushclock.ui.theme.LocalAppTheme
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.systemGray
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Measured from the moment of the press, not from the release, so a long hold adds no extra delay.
 */
private const val MinSinkHoldMillis = 90L

@Composable
fun ThreeDButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ThreeDButtonVariant = ThreeDButtonVariant.Orange,
    enabled: Boolean = true,
) {
    ThreeDButton(
        onClick = onClick,
        modifier = modifier,
        variant = variant,
        enabled = enabled,
    ) {
        Text(
            text = text,
            style = AppType.body.copy(fontWeight = FontWeight.Bold),
        )
    }
}

@Composable
fun ThreeDButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ThreeDButtonVariant = ThreeDButtonVariant.Orange,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    val theme = AppTheme.current
    // When disabled, the variant is ignored and the three colors come only from the theme and
    // systemGray.
    val face = if (enabled) variant.face(theme) else theme.depthBase
    val base = if (enabled) variant.base(theme) else theme.depthBaseDisabled
    val labelColor = if (enabled) variant.label(theme) else systemGray
    val haptic = LocalHapticFeedback.current
    // Remembered per haptic provider so the same lambda instance is reused across recompositions.
    val onPress = remember(haptic) {
        { haptic.performHapticFeedback(Haptics.action) }
    }
    ThreeDSurface(
        onClick = onClick,
        face = face,
        base = base,
        modifier = modifier,
        enabled = enabled,
        onPress = onPress,
    ) {
        Box(
            modifier = Modifier.padding(vertical = Spacing.lg),
            contentAlignment = Alignment.Center,
        ) {
            // Children such as Text that take their color from LocalContentColor pick up
            // labelColor without setting it themselves.
            CompositionLocalProvider(LocalContentColor provides labelColor) {
                content()
            }
        }
    }
}

@Composable
fun ThreeDSurface(
    onClick: () -> Unit,
    face: Color,
    base: Color,
    modifier: Modifier = Modifier,
    shape: Shape = AppShapes.card,
    depth: Dp = Elevation.depth3D,
    enabled: Boolean = true,
    border: BorderStroke? = null,
    releaseMillis: Int = 100,
    onPress: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // 直接观测 InteractionSource 的 press / release-cancel：按下立即下沉，
    // 松开后至少保持 MinSinkHoldMillis 再弹回，短按也能看到下沉效果。
    val interactionSource = remember { MutableInteractionSource() }
    var pressed by remember { mutableStateOf(false) }
    // snap makes the sink instant on press, while the return eases back over releaseMillis.
    val dy by animateDpAsState(
        targetValue = if (pressed) depth else 0.dp,
        animationSpec = if (pressed) snap() else tween(releaseMillis),
        label = "threeDSink",
    )
    LaunchedEffect(interactionSource) {
        // Starts at zero, so a Release with no prior Press gives a huge elapsed value and the face
        // rises at once.
        var lastPressAt = 0L
        var releaseJob: Job? = null
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    // Stops a pending rise from an earlier release, so a quick re-press during the
                    // hold is not undone when that job sets pressed to false.
                    releaseJob?.cancel()
                    lastPressAt = SystemClock.uptimeMillis()
                    pressed = true
                    onPress?.invoke()
                }

                is PressInteraction.Release,
                is PressInteraction.Cancel -> {
                    // Example: a release 30 ms after the press gives elapsed 30 and a 60 ms delay,
                    // so the face rises at 90 ms. A release after 200 ms rises immediately.
                    val elapsed = SystemClock.uptimeMillis() - lastPressAt
                    // Launched in the effect's scope so collection keeps running during the delay,
                    // and the job ends when the effect leaves composition.
                    releaseJob = launch {
                        if (elapsed < MinSinkHoldMillis) {
                            delay(MinSinkHoldMillis - elapsed)
                        }
                        pressed = false
                    }
                }
            }
        }
    }

    // Bottom padding of depth keeps the base, shifted down by depth, inside the measured bounds.
    // indication is null because the sink itself is the press feedback.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(bottom = depth),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize gives the base the same area as the face, and shifting it by depth
        // leaves a depth-tall strip showing below the face.
        Box(
            Modifier
                .matchParentSize()
                .offset(y = depth)
                .clip(shape)
                .background(base),
        )
        // Drawn after the base so it covers it. At dy equal to depth it sits exactly over the
        // base.
        Box(
            Modifier
                .fillMaxWidth()
                .offset(y = dy)
                .clip(shape)
                .background(face)
                .then(if (border != null) Modifier.border(border, shape) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

/**
 * The getter is composable because it reads a composition local on each access.
 */
val threeDNeutralBase: Color
    @Composable get() = LocalAppTheme.current.depthBase

/** depth base = face 的暗部：降亮度 + 微增饱和。 */
internal fun Color.darkenedForBase(): Color {
    // colorToHSV fills hue in degrees and saturation and value in the range 0 to 1.
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(toArgb(), hsv)
    return Color.hsv(
        hue = hsv[0],
        saturation = (hsv[1] + 0.08f).coerceAtMost(1f),
        value = hsv[2] * 0.76f,
        alpha = alpha,
    )
}
