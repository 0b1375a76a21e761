/*
 * Shares an achievements card that holds the earned count and the total number of achievements,
 * together with the given text.
 */
package com.galveno.pushclock.ui.screens

import android.content.Context

import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.ui.share.ShareCard
import com.galveno.pushclock.ui.share.ShareCardContent

internal suspend fun shareAchievements(
    context: Context,
    earnedCount: Int,
    shareText: String,
) {
    // The total is Achievement.all.size, so earnedCount 3 with 12 defined achievements passes 3
    // and 12; earnedCount is passed on unchecked.
    ShareCard.share(
        context,
        ShareCardContent.Achievements(
            earnedCount,
            Achievement.all.size,
        ),
        shareText,
    )
}
