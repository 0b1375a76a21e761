package com.galveno.pushclock.models

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

/**
 * Loads the word bank for a language, falling back to a built-in Spanish list on
 * any error or when the bank is empty.
 */
object QuizWordBankLoader {
    /**
     * Extra fields in a bank file are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val fallback: List<QuizWord> = listOf(
        QuizWord("hola", "hello", "👋"),
        QuizWord("gracias", "thank you", "🙏"),
        QuizWord("adiós", "goodbye"),
        QuizWord("casa", "house", "🏠"),
        QuizWord("perro", "dog", "🐶"),
        QuizWord("gato", "cat", "🐱"),
        QuizWord("agua", "water", "💧"),
        QuizWord("sol", "sun", "☀️"),
    )

    fun load(context: Context, language: QuizLanguage): List<QuizWord> = try {
        val text = context.resources.openRawResource(language.wordBankRes)
            .bufferedReader().use { it.readText() }
        // An empty words list also falls back, so load never returns an empty list.
        json.decodeFromString<QuizWordBank>(text).words.ifEmpty { fallback }
    } catch (e: Exception) {
        // A missing resource or malformed JSON lands here as well.
        fallback
    }
}
