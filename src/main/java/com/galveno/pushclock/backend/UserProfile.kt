package com.galveno.pushclock.backend

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A `profiles` row: the user's display name and avatar. */
@Serializable
data class UserProfile(
    val id: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
) {
    companion object {
        /** Up to two uppercase initials of [name]; "?" when there is no name. */
        fun initials(name: String?): String {
            val letters = name.orEmpty().trim().split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .take(2)
                .map { it.first().uppercaseChar() }
            return if (letters.isEmpty()) "?" else letters.joinToString("")
        }
    }
}
