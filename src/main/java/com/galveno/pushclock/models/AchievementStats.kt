package com.galveno.pushclock.models

/** The achievement-relevant summary of wake-up history. */
data class AchievementStats(
    val currentStreak: Int,
    val totalWakes: Int,
    val longestStreak: Int = 0,
)
