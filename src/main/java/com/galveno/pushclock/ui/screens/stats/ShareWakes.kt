package com.galveno.pushclock.ui.screens.stats

import android.content.Context
import com.galveno.pushclock.ui.share.ShareCard
import com.galveno.pushclock.ui.share.ShareCardContent

/** Shares the lifetime total wakes as a big-stat share card. */
private suspend fun shareWakes(context: Context, lifetimeWakes: Int) {
    // Card content and message text both embed lifetimeWakes, so the two always show the same
    // total.
    ShareCard.share(
        context,
        ShareCardContent.TotalWakes(lifetimeWakes),
        "I've woken up on time $lifetimeWakes times on PushClock.",
    )
}
