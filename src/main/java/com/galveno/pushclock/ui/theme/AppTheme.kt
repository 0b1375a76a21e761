package com.galveno.pushclock.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.galveno.pushclock.models.DismissMethod
import com.galveno.pushclock.models.DismissMethodCategory

/**
 * App-wide theme palette.
 *
 * Screens read their colours from here at runtime, via the [current] accessor
 * called from `@Composable` bodies, so a change of the active theme takes effect.
 */
data class AppTheme(
    val dark: Boolean,

    // Surfaces
    val background: Color,
    val surface: Color,
    val elevatedFill: Color,
    val surfaceMuted: Color,
    val separator: Color,
    /** Depth base colour; the classic palette uses system gray 4 / system gray 3. */
    val depthBase: Color,
    val depthBaseDisabled: Color,
    val accent: Color,

    // Ink
    val ink: Color,
    val inkLabel: Color,

    // Call-to-action colour pairs
    val ctaOrange: Cta,
    val ctaBlue: Cta,
    val ctaGreen: Cta,
    val ctaInk: Cta,

    // Status
    val success: Color,
    val danger: Color,
    val warning: Color,

    // Dismissal-method brands, per mode
    val brandMovement: Color,
    val brandPhoto: Color,
    val brandMental: Color,
    val brandSurprise: Color,

    // Gold and flame accents
    val goldBright: Color,
    val goldDeep: Color,
    val flameDeep: Color,

    // Freeze accent
    val freeze: Color
) {
    /**
     * Exhaustive over the enum with no else branch, so a new DismissMethodCategory will not
     * compile until it is mapped here to a brand colour.
     */
    fun color(category: DismissMethodCategory): Color = when (category) {
        DismissMethodCategory.MOVEMENT -> brandMovement
        DismissMethodCategory.PHOTO -> brandPhoto
        DismissMethodCategory.MENTAL -> brandMental
        DismissMethodCategory.SURPRISE -> brandSurprise
    }

    /**
     * classic builds a new instance on each call. Being a data class, two palettes built for the
     * same mode compare equal.
     */
    companion object {
        /** The classic palette for the given mode. */
        fun classic(dark: Boolean): AppTheme = AppTheme(
            dark = dark,
            background = pick(dark, IOSGroupedBackground, IOSGroupedBackgroundDark),
            surface = pick(dark, IOSCardSurface, IOSCardSurfaceDark),
            elevatedFill = pick(dark, IOSElevatedSurface, IOSElevatedSurfaceDark),
            surfaceMuted = pick(dark, IOSFill, IOSFillDark),
            separator = pick(dark, IOSSeparator, IOSSeparatorDark),
            depthBase = pick(dark, SystemGray4, SystemGray4Dark),
            depthBaseDisabled = pick(dark, SystemGray3, SystemGray3Dark),
            accent = pick(dark, IOSSystemBlue, IOSSystemBlueDark),
            ink = pick(dark, PrimaryButtonFill, PrimaryButtonFillDark),
            inkLabel = pick(dark, PrimaryButtonLabel, PrimaryButtonLabelDark),
            ctaOrange = Cta(face = Color(0xFFEE873A), base = Color(0xFFBE6B28)),
            ctaBlue = Cta(face = Color(0xFF3A6DEA), base = Color(0xFF264CB6)),
            ctaGreen = Cta(face = Color(0xFF34C759), base = Color(0xFF229641)),
            ctaInk = Cta(
                face = pick(dark, Color(0xFF2C2C2E), Color(0xFFFFFFFF)),
                base = pick(dark, Color(0xFF000000), Color(0xFFBEBEC4))
            ),
            // Success is shared across modes.
            success = IOSSystemGreen,
            danger = pick(dark, IOSSystemRed, IOSSystemRedDark),
            warning = pick(dark, IOSSystemOrange, IOSSystemOrangeDark),
            brandMovement = pick(dark, BrandMovement, BrandMovementDark),
            brandPhoto = pick(dark, brandPhoto, BrandPhotoDark),
            brandMental = pick(dark, brandMental, brandMentalDark),
            brandSurprise = pick(dark, BrandSurprise, BrandSurpriseDark),
            goldBright = legendGoldBright, goldDeep = legendGoldDeep,
            flameDeep = FlameDeep,
            freeze = pick(dark, Color(0xFF008CBA), Color(0xFF5AC8F5))
        )

        /** The theme currently in force — read this, don't hardcode a mode. */
        val current: AppTheme
            /**
             * Resolves to the value supplied by the nearest enclosing provider of LocalAppTheme,
             * so it can only be read during composition.
             */
            @Composable get() = LocalAppTheme.current

        /**
         * The light colour comes first and the dark one second. For example, with dark = true,
         * pick(dark, SystemGray4, SystemGray4Dark) yields SystemGray4Dark. Swapping the two
         * arguments at a call site silently inverts that colour between modes.
         */
        private fun pick(dark: Boolean, light: Color, darkValue: Color): Color =
            if (dark) darkValue else light
    }

    /** A call-to-action's two layers: the face and the base beneath it. */
    data class Cta(val face: Color, val base: Color)
}

/** The active [AppTheme]; defaults to the light Classic theme when nothing is provided. */
val LocalAppTheme: ProvidableCompositionLocal<AppTheme> = staticCompositionLocalOf { AppTheme.classic(false) }

/**
 * The current theme's colour for this dismiss-method category.
 * Only reads LocalAppTheme, so it adds no composition group and can be called only from
 * composable code.
 */
@Composable @ReadOnlyComposable
fun getThemedColor(category: DismissMethodCategory): Color = LocalAppTheme.current.color(category)

/**
 * The current theme's accent for this dismiss method, taken from its category.
 * Every method in the same category always gets the same accent.
 */
@Composable @ReadOnlyComposable
fun getThemedAccent(method: DismissMethod): Color = LocalAppTheme.current.color(method.category)
