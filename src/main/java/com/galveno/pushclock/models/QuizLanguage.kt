/*
 * Lists the quiz languages with stored value, labels, flag and word bank resource, and maps saved
 * strings back to entries.
 */
package com.galveno.pushclock.models

import com.galveno.pushclock.R

enum class QuizLanguage(
    val rawValue: String,
    val displayName: String,
    val nativeName: String,
    val flagEmoji: String,
    val wordBankRes: Int,
) {
    SPANISH(
        rawValue = "spanish",
        displayName = "Spanish",
        nativeName = "Español",
        flagEmoji = "🇪🇸",
        wordBankRes = R.raw.spanish_words,
    ),
    JAPANESE(
        rawValue = "japanese",
        displayName = "Japanese",
        nativeName = "日本語",
        flagEmoji = "🇯🇵",
        wordBankRes = R.raw.japanese_words,
    );

    companion object {
        val DEFAULT = SPANISH

        /**
         * Matching is exact and case-sensitive: "japanese" gives JAPANESE, while "Japanese", null
         * or unknown input gives DEFAULT.
         */
        fun fromRaw(raw: String?): QuizLanguage =
            entries.find { it.rawValue == raw } ?: DEFAULT
    }
}
