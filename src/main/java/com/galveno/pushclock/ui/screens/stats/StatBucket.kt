/*
 * Groups a text label with a double value and an integer count.
 */
package com.galveno.pushclock.ui.screens.stats

data class StatBucket(
    val label: String,
    val value: Double,
    val count: Int,
)
