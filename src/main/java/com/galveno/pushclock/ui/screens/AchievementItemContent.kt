/*
 * Draws one grid cell from a position in a shared item list: it takes the item at that index,
 * treats it as an Achievement, and shows its badge along with whether the given stats unlock it.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.models.AchievementStats

private class AchievementItemContent(
    private val items: List<Any?>,
    private val stats: AchievementStats,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside items throws, and so does the cast if that entry is not an Achievement.
        val achievement: Achievement = items[index] as Achievement
        BadgeCell(
            achievement,
            achievement.isUnlocked(stats),
        )
    }
}
