/*
 * Value type pairing an emoji string with a name; equality compares both fields.
 */
package com.galveno.pushclock.ui.mission

internal data class Flag(
    val emoji: String,
    val name: String
)
