/*
 * Models a squad invite read from JSON, whose snake_case keys map onto the camelCase properties.
 */
package com.galveno.pushclock.squads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SquadInvite(
    @SerialName("code") val code: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("max_uses") val maxUses: Int
) {
    /**
     * Recomputed on every read with no backing field, so serialization neither writes nor reads
     * it.
     */
    val expiresAtMs: Long? get() = parseTimestampMs(expiresAt)
}
