/*
 * Holds at most one pending achievement. Both methods are synchronized, so enqueue's
 * compare-and-replace and consume's read-and-clear cannot interleave.
 */
package com.galveno.pushclock.data

import com.galveno.pushclock.models.Achievement

/**
 * Holds a newly unlocked achievement, if any, until it is consumed so it can be shown once.
 */
class AchievementUnlockManager {

    @Volatile
    private var pending: Achievement? = null

    /**
     * Records a freshly unlocked achievement, keeping whichever has the highest streak
     * requirement if several arrive before being shown.
     */
    @Synchronized
    fun enqueue(achievement: Achievement) {
        val current = pending
        // A missing streakRequirement counts as 0. If a 7-day unlock is pending and a 30-day one
        // arrives, the 30-day one replaces it; on a tie, the earlier one is kept.
        if (current == null || (current.streakRequirement ?: 0) < (achievement.streakRequirement ?: 0)) {
            pending = achievement
        }
    }

    /** Returns the pending unlock once and clears it, or null if there is none. */
    @Synchronized
    fun consume(): Achievement? {
        val value = pending
        pending = null
        return value
    }
}
