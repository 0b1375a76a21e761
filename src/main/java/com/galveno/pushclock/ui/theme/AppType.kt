package com.galveno.pushclock.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.R

/** Nunito, the bundled variable font (R.font.nunito_variable), at each weight the app sets. */
val Nunito = FontFamily(
    listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold, FontWeight.Black).map {
        Font(R.font.nunito_variable, it, variationSettings = FontVariation.Settings(FontVariation.weight(it.weight)))
    }
)

/** Material's default type scale set in Nunito. */
val Typography = androidx.compose.material3.Typography().run {
    androidx.compose.material3.Typography(
        displayLarge = displayLarge.copy(fontFamily = Nunito),
        displayMedium = displayMedium.copy(fontFamily = Nunito),
        displaySmall = displaySmall.copy(fontFamily = Nunito),
        headlineLarge = headlineLarge.copy(fontFamily = Nunito),
        headlineMedium = headlineMedium.copy(fontFamily = Nunito),
        headlineSmall = headlineSmall.copy(fontFamily = Nunito),
        titleLarge = titleLarge.copy(fontFamily = Nunito),
        titleMedium = titleMedium.copy(fontFamily = Nunito),
        titleSmall = titleSmall.copy(fontFamily = Nunito),
        bodyLarge = bodyLarge.copy(fontFamily = Nunito),
        bodyMedium = bodyMedium.copy(fontFamily = Nunito),
        bodySmall = bodySmall.copy(fontFamily = Nunito),
        labelLarge = labelLarge.copy(fontFamily = Nunito),
        labelMedium = labelMedium.copy(fontFamily = Nunito),
        labelSmall = labelSmall.copy(fontFamily = Nunito),
    )
}

/**
 * Typography. Nunito everywhere (single family). Two arms:
 *  - **Prose** (titles, headings, body, labels): Nunito proportional figures.
 *  - **Numeric labels & stats**: [stat] adds the OpenType `tnum` feature so
 *    countdowns, streaks and point totals don't "breathe" as digits change.
 */
object AppType {
    /** OpenType feature tag for tabular (equal-width) figures. */
    const val TabularFigures = "tnum"

    // Weight-only hierarchy — single family.
    val largeTitle   = style(34.sp, 41.sp, FontWeight.SemiBold)   // screen header
    /**
     * Line heights run about 1.2–1.35 times the size, for example 28sp gives 34sp.
     */
    val title        = style(28.sp, 34.sp, FontWeight.SemiBold)   // hero
    val heading      = style(22.sp, 28.sp, FontWeight.SemiBold)   // hero section
    /**
     * Headline and Body share 17sp/22sp and differ only in weight.
     */
    val headline     = style(17.sp, 22.sp, FontWeight.SemiBold)   // row/card title
    val body         = style(17.sp, 22.sp, FontWeight.Normal)     // primary body
    val subtext      = style(15.sp, 20.sp, FontWeight.Normal)     // secondary body
    val caption      = style(13.sp, 18.sp, FontWeight.Normal)     // supporting metadata
    val label        = style(12.sp, 16.sp, FontWeight.SemiBold)   // eyebrow/label
    val cellTitle    = style(15.sp, 20.sp, FontWeight.SemiBold)   // tile/cell title

    /** Monospace family for chart axis and value labels. */
    val monoFamily: FontFamily = FontFamily.Monospace

    /** Bounded numeric style with OpenType tabular figures — for any changing
     *  countdown, streak, or point readout so digit widths stay constant. */
    fun stat(size: TextUnit, weight: FontWeight = FontWeight.SemiBold): TextStyle =
        TextStyle(fontSize = size, fontWeight = weight, fontFamily = Nunito, fontFeatureSettings = TabularFigures)

    /**
     * Prose styles fix the line height but set no tnum, so they keep proportional figures; stat()
     * sets tnum and leaves line height unset.
     */
    private fun style(size: TextUnit, lineHeight: TextUnit, weight: FontWeight) =
        TextStyle(fontSize = size, fontWeight = weight, fontFamily = Nunito, lineHeight = lineHeight)
}
