package com.galveno.pushclock.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

private val SoftContact = Shadow(radius = 3.dp, color = Color.Black, offset = DpOffset(0.dp, 1.dp), alpha = 0.05f)

/**
 * Ambient radius 9dp plus its 4dp downward offset reaches 13dp, matching ShadowSoftHeadroom.
 */
private val SoftAmbient = Shadow(radius = 9.dp, color = Color.Black, offset = DpOffset(0.dp, 4.dp), alpha = 0.05f)

private val Floating = Shadow(radius = 8.dp, color = Color.Black, offset = DpOffset(0.dp, 2.dp), alpha = 0.45f)

/** The overflow margin `shadowSoft`/`shadowFloating` paint into. */
val ShadowSoftHeadroom = 13.dp

/**
 * Visual-effect shadow variants — wrap these around the element's own
 * `.clip()`/`.background()` (i.e. apply them BEFORE clipping on the Modifier chain)
 * so they draw underneath the element's own fill.
 */
fun Modifier.shadowSoft(shape: Shape = AppShapes.card): Modifier =
    this.dropShadow(shape, SoftAmbient).dropShadow(shape, SoftContact)

/**
 * Floating reaches 8dp + 2dp = 10dp, within the same 13dp headroom.
 */
fun Modifier.shadowFloating(shape: Shape = AppShapes.card): Modifier =
    this.dropShadow(shape, Floating)
