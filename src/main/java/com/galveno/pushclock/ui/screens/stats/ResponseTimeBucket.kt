package com.galveno.pushclock.ui.screens.stats

/**
 * Nullable seconds lets a bucket exist with no value, which differs from zero.
 */
private data class ResponseTimeBucket(
    val id: String,
    val dateMillis: Long,
    val label: String,
    val seconds: Double?,
)
