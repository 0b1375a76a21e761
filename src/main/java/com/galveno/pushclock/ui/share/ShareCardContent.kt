/*
 * Models three shareable stats as a sealed interface. Each subtype holds only its numbers, and the
 * interface maps it to a backdrop drawable, a translated caption and the hero string that
 * ShareCard draws. The when expressions are exhaustive over the sealed subtypes, so a new subtype
 * will not compile until each of them has a branch.
 */
package com.galveno.pushclock.ui.share

import android.content.Context
import androidx.annotation.DrawableRes
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr

/**
 * The card style and numbers for a stat the user wants to share.
 */
sealed interface ShareCardContent {
    @get:DrawableRes
    val backdrop: Int
        get() = when (this) {
            is Streak -> R.drawable.share_backdrop_streak
            is Achievements -> R.drawable.share_backdrop_achievements
            is TotalWakes -> R.drawable.share_backdrop_wakes
        }

    fun captionText(context: Context): String = when (this) {
        is Streak -> context.tr("Day Streak")
        is Achievements -> context.tr("Badges Earned")
        is TotalWakes -> context.tr("On-Time Wake-Ups")
    }

    val heroText: String
        get() = when (this) {
            is Streak -> days.toString()
            is Achievements -> "$earned/$total"
            is TotalWakes -> count.toString()
        }

    data class Streak(val days: Int) : ShareCardContent

    data class Achievements(val earned: Int, val total: Int) : ShareCardContent

    /** Total on-time wake-ups. */
    data class TotalWakes(val count: Int) : ShareCardContent
}
