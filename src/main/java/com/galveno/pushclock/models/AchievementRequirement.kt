package com.galveno.pushclock.models

/** Why an achievement unlocks: a streak run-length, or a total number of recorded wake-ups. */
sealed interface AchievementRequirement {
    /**
     * Thresholds are inclusive, so a value of 0 or below is met by any non-negative stats.
     */
    data class Streak(val days: Int) : AchievementRequirement
    data class TotalWakes(val count: Int) : AchievementRequirement
}
