package com.galveno.pushclock.ui.screens.stats

/**
 * Per-bucket tallies: count and onTime are kept as separate totals, identified by id.
 */
private data class WakeCountBucket(
    val id: String,
    val dateMillis: Long,
    val label: String,
    val count: Int,
    val onTime: Int,
)
