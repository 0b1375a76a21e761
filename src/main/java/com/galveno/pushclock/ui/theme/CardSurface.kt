package com.galveno.pushclock.ui.theme

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/** The current theme's card fill colour. */
@Composable
@ReadOnlyComposable
fun cardSurfaceColor(): Color = LocalAppTheme.current.surface

/**
 * The app-wide content "card" surface: the theme card fill + the soft shadow, in one place.
 */
@Composable
@ReadOnlyComposable
fun Modifier.cardSurface(shape: Shape = AppShapes.card, background: Color = LocalAppTheme.current.surface): Modifier =
    this.shadowSoft(shape).background(background, shape)
