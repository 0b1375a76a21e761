/*
 * Carries a snapshot of keyed statistics maps and a few optional single values as one
 * kotlinx.serialization object.
 */
package com.galveno.pushclock.backend.backup

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding input that lacks a field still succeeds; the two
 * nullable count maps default to null, so an absent map stays distinguishable from an empty one.
 */
@Serializable
data class BackupCompletionsDto(
    val completions: Map<String, Double> = emptyMap(),
    val responseTimes: Map<String, Double> = emptyMap(),
    val pushUpCounts: Map<String, Int> = emptyMap(),
    val squatCounts: Map<String, Int> = emptyMap(),
    val jumpingJackCounts: Map<String, Int>? = null,
    val highKneesCounts: Map<String, Int>? = null,
    val dismissMethods: Map<String, String> = emptyMap(),
    val mathProblemCounts: Map<String, Int> = emptyMap(),
    val mathWrongAttempts: Map<String, Int> = emptyMap(),
    val mathSessionsCount: Map<String, Int> = emptyMap(),
    val mathSessionsSeconds: Map<String, Double> = emptyMap(),
    val mathFastestSessionSeconds: Double? = null,
    val installDate: Double? = null,
    val goalHour: Int? = null,
    val goalMinute: Int? = null
)
