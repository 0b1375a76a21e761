/*
 * Defines the fixed catalogue of achievements and decides which of them a stats summary unlocks.
 * Each entry pairs a string id with a requirement (a streak length or a total wake count), display
 * text, an emoji and a tint. isUnlocked compares that requirement against AchievementStats, and
 * unlockedCount applies it across the whole catalogue. badgeArt looks up artwork by the same id
 * strings, so an id must match in both places for its badge to appear. Streak entries are checked
 * against currentStreak only, so one reports locked again once the running streak falls below its
 * days; longestStreak is never read here.
 */
package com.galveno.pushclock.models

import com.galveno.pushclock.R
import com.galveno.pushclock.ui.theme.SystemTint
import com.galveno.pushclock.ui.theme.legendGoldBright
import com.galveno.pushclock.ui.theme.legendGoldDeep

/** Concrete definitions for the achievements the app supports. The metadata is code-defined. */
data class Achievement(
    val id: String,
    val title: String,
    val requirement: AchievementRequirement,
    val description: String,
    val emoji: String,
    val tint: AchievementTint,
) {
    /** The streak-day requirement if unlock depends on a streak, else null. */
    val streakRequirement: Int? get() = (requirement as? AchievementRequirement.Streak)?.days

    /** The threshold (days of a streak, or wakes) that unlocks the achievement. */
    val threshold: Int
        get() =
            when (val requirement = requirement) {
                is AchievementRequirement.Streak -> requirement.days
                is AchievementRequirement.TotalWakes -> requirement.count
            }

    /** Drawable resource for the achievement badge art, or null if there is none. */
    val badgeArt: Int?
        get() =
            when (id) {
                "wakes_sun_chaser" -> R.drawable.achievement_badge_wakes_sun_chaser
                "monthly_master"   -> R.drawable.achievement_badge_monthly_master
                "wakes_rookie"     -> R.drawable.achievement_badge_wakes_rookie
                "dawn_seeker"      -> R.drawable.achievement_badge_dawn_seeker
                "wakes_regular"    -> R.drawable.achievement_badge_wakes_regular
                "early_riser"      -> R.drawable.achievement_badge_early_riser
                "centurion"        -> R.drawable.achievement_badge_centurion
                "wakes_star_voyager" -> R.drawable.achievement_badge_wakes_star_voyager
                "wakes_devoted"    -> R.drawable.achievement_badge_wakes_devoted
                "early_bird"       -> R.drawable.achievement_badge_early_bird
                "yearly_legend"    -> R.drawable.achievement_badge_yearly_legend
                "morning_person"   -> R.drawable.achievement_badge_morning_person
                "wakes_first"      -> R.drawable.achievement_badge_wakes_first
                "thousand_dawns"   -> R.drawable.achievement_badge_thousand_dawns
                else -> null
            }

    /**
     * Both comparisons are inclusive. For example, Streak(7) is unlocked at a currentStreak of 7
     * and locked at 6, and TotalWakes(25) is unlocked at a totalWakes of 30. The when is
     * exhaustive over the sealed interface, so adding a requirement type forces this and threshold
     * to handle it.
     */
    fun isUnlocked(stats: AchievementStats): Boolean =
        when (val requirement = requirement) {
            is AchievementRequirement.Streak -> stats.currentStreak >= requirement.days
            is AchievementRequirement.TotalWakes -> stats.totalWakes >= requirement.count
        }

    /**
     * Holds the shared tint values and the catalogue, so callers read Achievement.all instead of
     * building entries themselves.
     */
    companion object {
        /**
         * Several entries share one Solid value. For example, Orange is used by both early_riser
         * and wakes_regular. Because these are data classes, tints compare by value either way.
         */
        private val Orange = AchievementTint.Solid(SystemTint.ORANGE)
        private val Pink = AchievementTint.Solid(SystemTint.PINK)
        private val Blue = AchievementTint.Solid(SystemTint.BLUE)
        private val Brown = AchievementTint.Solid(SystemTint.BROWN)
        private val Teal = AchievementTint.Solid(SystemTint.TEAL)
        private val Purple = AchievementTint.Solid(SystemTint.PURPLE)
        private val Green = AchievementTint.Solid(SystemTint.GREEN)
        private val Yellow = AchievementTint.Solid(SystemTint.YELLOW)
        private val Red = AchievementTint.Solid(SystemTint.RED)
        /**
         * The deep, bright, deep stop order keeps the gradient symmetric, with the bright colour
         * in the middle. It is used by the four top entries: yearly_legend, thousand_dawns,
         * wakes_sun_chaser and wakes_star_voyager.
         */
        private val LegendGold = AchievementTint.Gradient(
            listOf(legendGoldDeep, legendGoldBright, legendGoldDeep),
        )

        /**
         * The list holds fourteen entries: eight streak goals (1, 3, 7, 14, 30, 100, 365 and 1000
         * days) followed by six wake-count goals (1, 5, 25, 100, 365 and 1000). Each group rises
         * in threshold. The list order is the order unlockedCount walks. Every id here has a case
         * in badgeArt. Nothing enforces unique ids, so a new entry must pick one not already used.
         */
        val all = listOf(
            Achievement(
                id = "early_riser",
                title = "Early Riser",
                requirement = AchievementRequirement.Streak(1),
                description = "The journey of a thousand mornings begins with a single sunrise.",
                emoji = "🌅",
                tint = Orange,
            ),
            Achievement(
                id = "dawn_seeker",
                title = "Dawn Seeker",
                requirement = AchievementRequirement.Streak(3),
                description = "You've discovered the magic of the early hours.",
                emoji = "🌄",
                tint = Pink,
            ),
            Achievement(
                id = "early_bird",
                title = "Early Bird",
                requirement = AchievementRequirement.Streak(7),
                description = "A full week of committing to the mornings.",
                emoji = "🐦",
                tint = Blue,
            ),
            Achievement(
                id = "morning_person",
                title = "Morning Person",
                requirement = AchievementRequirement.Streak(14),
                description = "The hard part is over. You are now a morning person.",
                emoji = "☕",
                tint = Brown,
            ),
            Achievement(
                id = "monthly_master",
                title = "Monthly Master",
                requirement = AchievementRequirement.Streak(30),
                description = "A full month of morning discipline. You're unstoppable.",
                emoji = "📅",
                tint = Teal,
            ),
            Achievement(
                id = "centurion",
                title = "Centurion",
                requirement = AchievementRequirement.Streak(100),
                description = "One hundred days strong. A true testament to your willpower.",
                emoji = "💯",
                tint = Purple,
            ),
            Achievement(
                id = "yearly_legend",
                title = "Yearly Legend",
                requirement = AchievementRequirement.Streak(365),
                description = "A full year of rising with purpose. You are legendary.",
                emoji = "👑",
                tint = LegendGold,
            ),
            Achievement(
                id = "thousand_dawns",
                title = "Thousand Dawns",
                requirement = AchievementRequirement.Streak(1000),
                description = "One thousand mornings in a row. The streak isn't a habit any more, it's who you are.",
                emoji = "🏔️",
                tint = LegendGold,
            ),
            // Total wake count
            Achievement(
                id = "wakes_first",
                title = "First Morning",
                requirement = AchievementRequirement.TotalWakes(1),
                description = "You beat your alarm once. Everything else is built on this.",
                emoji = "🌱",
                tint = Green,
            ),
            Achievement(
                id = "wakes_rookie",
                title = "Rookie",
                requirement = AchievementRequirement.TotalWakes(5),
                description = "Five real mornings in the books. You're officially up and running.",
                emoji = "🌤️",
                tint = Yellow,
            ),
            Achievement(
                id = "wakes_regular",
                title = "Regular",
                requirement = AchievementRequirement.TotalWakes(25),
                description = "Twenty-five wake-ups logged. This is becoming a habit.",
                emoji = "☀️",
                tint = Orange,
            ),
            Achievement(
                id = "wakes_devoted",
                title = "Devoted",
                requirement = AchievementRequirement.TotalWakes(100),
                description = "One hundred mornings answered. Dedication looks good on you.",
                emoji = "🌞",
                tint = Red,
            ),
            Achievement(
                id = "wakes_sun_chaser",
                title = "Sun Chaser",
                requirement = AchievementRequirement.TotalWakes(365),
                description = "A year's worth of wake-ups. The sun rises with you now.",
                emoji = "🏆",
                tint = LegendGold,
            ),
            Achievement(
                id = "wakes_star_voyager",
                title = "Star Voyager",
                requirement = AchievementRequirement.TotalWakes(1000),
                description = "One thousand mornings answered. Nearly three years of sunrises, and counting.",
                emoji = "🪐",
                tint = LegendGold,
            ),
        )

        /**
         * Counts entries for which isUnlocked holds. With currentStreak 7 and totalWakes 5, the
         * streak entries for 1, 3 and 7 days and the wake entries for 1 and 5 wakes pass, giving
         * 5.
         */
        fun unlockedCount(stats: AchievementStats): Int = all.count { it.isUnlocked(stats) }
    }
}
