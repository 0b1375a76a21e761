package com.galveno.pushclock.ui.screens

import android.content.Context
import com.galveno.pushclock.ui.share.ShareCard
import com.galveno.pushclock.ui.share.ShareCardContent

/** Shares the current streak as a share card together with [shareText]. */
internal fun shareStreak(context: Context, streak: Int, shareText: String) {
    // The streak count goes into the card, and shareText is passed alongside it unchanged.
    ShareCard.share(context, ShareCardContent.Streak(streak), shareText)
}
