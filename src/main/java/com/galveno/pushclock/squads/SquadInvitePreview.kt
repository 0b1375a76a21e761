/*
 * Holds a squad's id, name, emoji and member count plus an already-member flag, each filled from a
 * snake_case JSON key.
 */
package com.galveno.pushclock.squads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SquadInvitePreview(
    @SerialName("squad_id") val squadId: String,
    @SerialName("name") val name: String,
    @SerialName("emoji") val emoji: String,
    @SerialName("member_count") val memberCount: Int,
    @SerialName("already_member") val alreadyMember: Boolean
)
