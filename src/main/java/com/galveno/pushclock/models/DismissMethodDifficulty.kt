/*
 * Rates a mission's difficulty with a label and a bar count, rising from 1 for EASY to 3 for HARD.
 */
package com.galveno.pushclock.models

enum class DismissMethodDifficulty(
    val label: String,
    val filledBars: Int
) {
    EASY(
        label = "Easy",
        filledBars = 1
    ),
    MEDIUM(
        label = "Medium",
        filledBars = 2
    ),
    HARD(
        label = "Hard",
        filledBars = 3
    );
}
