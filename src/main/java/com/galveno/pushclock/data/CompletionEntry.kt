/*
 * Carries one day's completed wake-up, as CompletionStore.history builds it.
 */
package com.galveno.pushclock.data

/**
 * dateKey is a local "yyyy-MM-dd" day, and methodId falls back to "pushups" when no method was
 * stored.
 */
data class CompletionEntry(
    val dateKey: String,
    val wakeUpEpochSeconds: Double,
    val methodId: String
)
