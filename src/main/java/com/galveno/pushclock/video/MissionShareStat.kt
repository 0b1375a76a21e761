package com.galveno.pushclock.video

import com.galveno.pushclock.models.DismissMethods
import java.util.Locale

/**
 * The stat line shown for a mission on a shared clip: the mission's display
 * name, the unit its goal is measured in, and whether the configured goal
 * counts as the completed amount.
 */
data class MissionShareStat(
    val name: String,
    val unit: String,
    /** true → repGoal IS the completed count (count-and-reps structure). */
    val counts: Boolean,
) {
    /**
     * Number of completed count-units for this mission, given the user's
     * configured [repGoal]. Returns 0 for non-counts missions. Counts-true
     * missions fall back to 0 when repGoal is null.
     */
    fun count(repGoal: Int?): Int =
        if (counts) (repGoal ?: 0).coerceAtLeast(0) else 0

    companion object {
        /**
         * Ids not listed fall back to the dismiss method's label. Locale.US keeps the uppercasing
         * the same on every device locale, so a Turkish locale doesn't turn "i" into a dotted
         * capital. Time-held missions (plank, squat hold, dance) use SEC, so their goal is shown
         * as seconds.
         */
        fun forMission(resolvedId: String?): MissionShareStat = when (resolvedId) {
            // Count-and-reps missions: the goal is the completed amount.
            "pushups" -> MissionShareStat("PUSH-UPS", "REPS", counts = true)
            "situps" -> MissionShareStat("SIT-UPS", "REPS", counts = true)
            "squats" -> MissionShareStat("SQUATS", "REPS", counts = true)
            "highknees" -> MissionShareStat("HIGH KNEES", "REPS", counts = true)
            "plank" -> MissionShareStat("PLANK", "SEC", counts = true)
            "squathold" -> MissionShareStat("SQUAT HOLD", "SEC", counts = true)
            "steps" -> MissionShareStat("STEPS", "REPS", counts = true)
            "jumpingjacks" -> MissionShareStat("JUMPING JACKS", "REPS", counts = true)
            "dance" -> MissionShareStat("DANCE", "SEC", counts = true)
            "shake" -> MissionShareStat("SHAKES", "REPS", counts = true)
            "67" -> MissionShareStat("67", "REPS", counts = true)
            // Missions without a countable goal.
            "math" -> MissionShareStat("MATH", "REPS", counts = false)
            "memory" -> MissionShareStat("MEMORY GAME", "REPS", counts = false)
            "bibleverse" -> MissionShareStat("BIBLE VERSE", "REPS", counts = false)
            "tonguetwister" -> MissionShareStat("TONGUE TWISTER", "REPS", counts = false)
            "languagequiz" -> MissionShareStat("LANGUAGE QUIZ", "REPS", counts = false)
            "flags" -> MissionShareStat("FLAG QUIZ", "REPS", counts = false)
            "drawing" -> MissionShareStat("DRAWING", "REPS", counts = false)
            else -> {
                // Fall back to the dismiss method's own label.
                val name = DismissMethods.byId(resolvedId.orEmpty()).label.uppercase(Locale.US)
                // Unlisted missions never count, so count() returns 0 for them whatever goal is
                // passed.
                MissionShareStat(name, "REPS", counts = false)
            }
        }
    }
}
