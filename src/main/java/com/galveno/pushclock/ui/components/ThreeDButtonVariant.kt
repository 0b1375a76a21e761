package com.galveno.pushclock.ui.components

import androidx.compose.ui.graphics.Color
import com.galveno.pushclock.ui.theme.AppTheme

/**
 * Per-component color axis layered on top of the theme's CTA colors.
 *
 * [ThreeDButtonVariant.Blue], [ThreeDButtonVariant.Green], [ThreeDButtonVariant.Orange], and
 * [ThreeDButtonVariant.Ink] read their colors from the theme; [ThreeDButtonVariant.Tint] wraps
 * an arbitrary color and derives a darker base from it.
 */
sealed interface ThreeDButtonVariant {
  /**
   * Colors are resolved on each call, so a theme change takes effect without recreating the
   * variant.
   */
  fun face(theme: AppTheme): Color
  fun base(theme: AppTheme): Color
  /**
   * Only Ink overrides this; every other variant, Tint included, keeps a white label.
   */
  fun label(theme: AppTheme): Color = Color.White

  data object Blue : ThreeDButtonVariant {
    override fun face(theme: AppTheme): Color = theme.ctaBlue.face
    override fun base(theme: AppTheme): Color = theme.ctaBlue.base
  }

  data object Green : ThreeDButtonVariant {
    override fun face(theme: AppTheme): Color = theme.ctaGreen.face
    override fun base(theme: AppTheme): Color = theme.ctaGreen.base
  }

  data object Orange : ThreeDButtonVariant {
    override fun face(theme: AppTheme): Color = theme.ctaOrange.face
    override fun base(theme: AppTheme): Color = theme.ctaOrange.base
  }

  data object Ink : ThreeDButtonVariant {
    override fun face(theme: AppTheme): Color = theme.ctaInk.face
    override fun base(theme: AppTheme): Color = theme.ctaInk.base
    override fun label(theme: AppTheme): Color = theme.inkLabel
  }

  /**
   * Two Tints with the same color compare equal, because this is a data class.
   */
  data class Tint(val color: Color) : ThreeDButtonVariant {
    override fun face(theme: AppTheme): Color = color
    /**
     * Only the face color is supplied; the base is always derived from it.
     */
    override fun base(theme: AppTheme): Color = color.darkenedForBase()
  }
}
