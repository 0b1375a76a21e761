/*
 * Holds the fixed, randomly drawn settings of one confetti piece. ConfettiView builds a list of
 * them once and derives each frame's position, spin and fade from these values plus elapsed time,
 * so nothing here changes after creation.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.ui.graphics.Color
import kotlin.random.Random

internal class ConfettiParticle(
    val startX: Float,
    val startY: Float,
    val fallSpeed: Float,
    val driftSpeed: Float,
    val rotationSpeed: Float,
    val width: Float,
    val height: Float,
    val color: Color,
    val delay: Float,
    val lifetime: Float,
) {
    companion object {
        /**
         * Colors are drawn uniformly from these eight, so neighbouring pieces may share a color.
         */
        private val palette = listOf(
            Color(0xFFFF3B30),
            Color(0xFFFF9500),
            Color(0xFFFFCC00),
            Color(0xFF34C759),
            Color(0xFF007AFF),
            Color(0xFFAF52DE),
            Color(0xFFFF2D55),
            Color(0xFF00C7BE),
        )

        /**
         * Each field is a base plus a scaled Random.nextFloat(). For example, startX lands between
         * 0.1 and 0.9 of the width, and startY lands 0.05 to 0.3 of the height above the top edge.
         * The delay grows 0.02 s per index, so index 79 waits 1.58 s.
         */
        fun random(index: Int): ConfettiParticle {
            return ConfettiParticle(
                startX = 0.1f + Random.nextFloat() * 0.8f,
                startY = -0.05f - Random.nextFloat() * 0.25f,
                fallSpeed = 60f + Random.nextFloat() * 80f,
                driftSpeed = -30f + Random.nextFloat() * 60f,
                rotationSpeed = -360f + Random.nextFloat() * 720f,
                width = 12f + Random.nextFloat() * 12f,
                height = 8f + Random.nextFloat() * 8f,
                color = palette.random(Random),
                delay = index * 0.02f,
                lifetime = 2.5f + Random.nextFloat() * 1.5f,
            )
        }
    }
}
