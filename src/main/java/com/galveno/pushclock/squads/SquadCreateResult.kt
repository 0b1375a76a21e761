/*
 * Serializable result of creating a squad, reading snake_case keys squad_id and member_count into
 * properties.
 */
package com.galveno.pushclock.squads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SquadCreateResult(
    @SerialName("squad_id") val squadId: String,
    val name: String,
    val emoji: String,
    @SerialName("member_count") val memberCount: Int,
)
