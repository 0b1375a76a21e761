package com.galveno.pushclock.squads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A reaction emoji left by a user on a wake event. */
@Serializable
data class WakeReaction(
    @SerialName("event_id") val eventId: String,
    @SerialName("user_id") val userId: String,
    val emoji: String,
)
