package com.galveno.pushclock.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf

/** Shared rounded-corner shapes. */
object AppShapes {
    /**
     * Built once in the object, so every use shares the same Shape instance.
     */
    val card: Shape = RoundedCornerShape(Radius.card)
    val hero: Shape = RoundedCornerShape(Radius.hero)

    /** Derived radius keeps inner corners concentric with the container, never below 4.dp. */
    fun nested(parentRadius: Dp, inset: Dp): Shape =
        RoundedCornerShape(
            maxOf(
                parentRadius - inset,
                4.dp,
            ),
        )
}
