/*
 * Holds a serialized squad invite row with snake_case keys, checks whether it is still usable, and
 * maps it to a SquadInvite.
 */
package com.galveno.pushclock.squads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SquadInviteRecord(
    val code: String,
    @SerialName("squad_id") val squadId: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("max_uses") val maxUses: Int,
    @SerialName("use_count") val useCount: Int,
    @SerialName("created_at") val createdAt: String,
) {
    fun isUsable(nowMs: Long): Boolean {
        // An unparseable expiry falls back to 0, so the invite counts as expired for any positive
        // nowMs.
        val expires = parseTimestampMs(expiresAt) ?: 0L
        return expires > nowMs && useCount < maxUses
    }

    val asInvite: SquadInvite get() = SquadInvite(
        code,
        expiresAt,
        maxUses,
    )
}
