/*
 * Holds one question's prompt, instruction, options, target index and emoji-mode flag.
 */
package com.galveno.pushclock.ui.mission

internal data class QuizQuestion(
    val isEmojiMode: Boolean,
    val prompt: String,
    val instruction: String,
    val options: List<String>,
    val targetIndex: Int
)
