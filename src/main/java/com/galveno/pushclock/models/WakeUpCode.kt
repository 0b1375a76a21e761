package com.galveno.pushclock.models

/**
 * Short wake-up code a user types in.
 *
 * 6 uppercase characters, alphanumeric with visually ambiguous
 * glyphs (`0/O`, `1/I/L`) removed.
 */
object WakeUpCode {
    const val LENGTH = 6

    /**
     * 31 symbols, so 31^6 = 887,503,681 possible codes.
     */
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    fun generate(): String = buildString(LENGTH) {
        repeat(LENGTH) { append(ALPHABET.random()) }
    }

    /**
     * Keeps only letters and digits after uppercasing, so "ab-cd ef" becomes "ABCDEF".
     */
    fun normalize(value: String): String = buildString {
        value.uppercase().forEach { ch -> if (ch.isLetterOrDigit()) append(ch) }
    }

    /** Compares ignoring case and separators/whitespace so "ab cd ef" matches "ABCDEF". */
    fun matches(input: String, code: String): Boolean =
        code.isNotEmpty() && normalize(input) == normalize(code)
}
