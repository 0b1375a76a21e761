package com.galveno.pushclock.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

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
    val LargeTitle   = style(34.sp, 41.sp, FontWeight.SemiBold)   // screen header
    /**
     * Line heights run about 1.2–1.35 times the size, for example 28sp gives 34sp.
     */
    val Title        = style(28.sp, 34.sp, FontWeight.SemiBold)   // hero
    val Heading      = style(22.sp, 28.sp, FontWeight.SemiBold)   // hero section
    /**
     * Headline and Body share 17sp/22sp and differ only in weight.
     */
    val Headline     = style(17.sp, 22.sp, FontWeight.SemiBold)   // row/card title
    val Body         = style(17.sp, 22.sp, FontWeight.Normal)     // primary body
    val Subtext      = style(15.sp, 20.sp, FontWeight.Normal)     // secondary body
    val Caption      = style(13.sp, 18.sp, FontWeight.Normal)     // supporting metadata
    val Label        = style(12.sp, 16.sp, FontWeight.SemiBold)   // eyebrow/label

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
