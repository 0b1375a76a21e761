/*
 * Lists math difficulty levels with a stored key and display text, and reads a stored key back
 * into a level.
 */
package com.galveno.pushclock.models

enum class MathDifficulty(val rawValue: String, val displayName: String, val subtitle: String) {
    EASY("easy", "Easy", "1–12 · add & multiply"),
    MEDIUM("medium", "Medium", "10–99 · add & multiply"),
    HARD("hard", "Hard", "100–999 · add & multiply");

    companion object {
        val DEFAULT = EASY
        /**
         * Matching is exact and case-sensitive, so null, "Medium" or any unknown key yields EASY.
         */
        fun fromRaw(raw: String?): MathDifficulty =
            entries.firstOrNull { it.rawValue == raw } ?: DEFAULT
    }
}
