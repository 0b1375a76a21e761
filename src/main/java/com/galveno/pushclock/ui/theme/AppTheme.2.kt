package com.galveno.pushclock.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.galveno.pushclock.models.DismissMethod
import com.galveno.pushclock.models.DismissMethodCategory

/** The active [AppTheme]; defaults to the light Classic theme when nothing is provided. */
val LocalAppTheme: ProvidableCompositionLocal<AppTheme> = staticCompositionLocalOf { AppTheme.classic(false) }

/** The current theme's colour for this dismiss-method category. */
val DismissMethodCategory.themedColor: Color
    /**
     * Only reads LocalAppTheme, so it adds no composition group and can be called only from
     * composable code.
     */
    @Composable @ReadOnlyComposable get() = LocalAppTheme.current.color(this)

/** The current theme's accent for this dismiss method, taken from its category. */
val DismissMethod.themedAccent: Color
    /**
     * Every method in the same category always gets the same accent.
     */
    @Composable @ReadOnlyComposable get() = LocalAppTheme.current.color(category)
