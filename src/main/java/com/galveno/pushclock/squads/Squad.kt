/*
 * Serializable squad record; creator_id and created_at JSON keys map to camelCase properties.
 */
package com.galveno.pushclock.squads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Squad(
    val id: String,
    val name: String,
    val emoji: String,
    @SerialName("creator_id") val creatorId: String,
    @SerialName("created_at") val createdAt: String,
) {
    companion object {
        /**
         * Constants only; this class enforces neither limit.
         */
        const val MAX_MEMBERS = 8
        const val WORKING_MINIMUM = 3
    }
}
