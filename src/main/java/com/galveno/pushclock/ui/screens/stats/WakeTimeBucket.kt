package com.galveno.pushclock.ui.screens.stats

/**
 * avgSecondsOfDay is nullable, so a bucket can exist without any average.
 */
private data class WakeTimeBucket(
    val id: String,
    val dateMillis: Long,
    val label: String,
    val avgSecondsOfDay: Double?,
)
