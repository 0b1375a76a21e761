package com.galveno.pushclock.ui.mission

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** What a mission gives its body when the quiz is on screen. */
class QuizScope internal constructor(
    val roundIndex: Int,
    val locked: Boolean,
    val feedback: Pair<String, Color>?,
    /** Attach to one element (e.g. the question card) to make it shake. */
    val shakeModifier: Modifier,
    private val onAnswer: (Boolean) -> Unit
) {
    /**
     * onAnswer is private, so mission bodies can report a result only through this call.
     */
    fun answer(correct: Boolean) {
        onAnswer(correct)
    }
}
