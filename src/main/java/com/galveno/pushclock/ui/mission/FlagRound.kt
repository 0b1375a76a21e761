/*
 * Value type grouping a list of flag options with an integer target index.
 */
package com.galveno.pushclock.ui.mission

internal data class FlagRound(
    val options: List<Flag>,
    val targetIndex: Int
)
