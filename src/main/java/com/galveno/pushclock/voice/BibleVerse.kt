/*
 * Holds one verse: its quoted wording and its scripture reference.
 */
package com.galveno.pushclock.voice

data class BibleVerse(
    val text: String,
    val reference: String,
)
