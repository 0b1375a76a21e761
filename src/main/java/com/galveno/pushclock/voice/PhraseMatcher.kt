package com.galveno.pushclock.voice

import java.text.Normalizer
import java.util.Locale

object PhraseMatcher {

    /** Share of target words that must appear in the spoken phrase, in order, to count. */
    const val ACCEPTANCE_THRESHOLD = 0.8

    /**
     * Accents are stripped, text is lowercased, and anything but letters and apostrophes becomes a
     * space, so "Don't, café!" yields [don't, cafe].
     */
    fun tokenize(s: String): List<String> {
        val folded = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
        val cleaned = buildString {
            for (c in folded) append(if (c.isLetter() || c == '\'' || c == ' ') c else ' ')
        }
        return cleaned.split(Regex("\\s+")).filter { it.isNotEmpty() }
    }

    /** Fraction of `target`'s words found in `spoken` in the same order (longest common subsequence). */
    fun coverage(target: String, spoken: String): Double {
        val targetWords = tokenize(target)
        // Avoids dividing by zero, and an empty target never counts as matched.
        if (targetWords.isEmpty()) return 0.0
        return lcsLength(targetWords, tokenize(spoken)).toDouble() / targetWords.size
    }

    private fun lcsLength(a: List<String>, b: List<String>): Int {
        if (a.isEmpty() || b.isEmpty()) return 0
        var prev = IntArray(b.size + 1)
        var cur = IntArray(b.size + 1)
        for (i in 1..a.size) {
            for (j in 1..b.size) {
                cur[j] = if (a[i - 1] == b[j - 1]) prev[j - 1] + 1 else maxOf(prev[j], cur[j - 1])
            }
            // Only two rows are kept, and the reused row is zeroed before the next pass.
            val t = prev; prev = cur; cur = t
            cur.fill(0)
        }
        return prev[b.size]
    }
}
