package com.galveno.pushclock.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState

/**
 * Drags the song row by [delta] and clamps it to `[-rowWidthPx, 0]`, so the row
 * can only slide left, at most by its own measured width.
 */
suspend fun snapSwipeOffset(
    offset: Animatable<Float, AnimationVector1D>,
    delta: Float,
    rowWidthPx: MutableFloatState,
) {
    // A zero width pins the row at 0; snapTo moves it without animating.
    offset.snapTo((offset.value + delta).coerceIn(-rowWidthPx.floatValue, 0f))
}
