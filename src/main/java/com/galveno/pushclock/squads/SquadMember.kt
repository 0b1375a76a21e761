package com.galveno.pushclock.squads

import com.galveno.pushclock.backend.UserProfile

/**
 * One member of a squad plus their public profile (display name / avatar).
 */
data class SquadMember(
    val squadId: String,
    val userId: String,
    val role: String,
    val joinedAtMs: Long,
    val displayName: String?,
    val avatarUrl: String?,
) {
    /**
     * Exact, case-sensitive match on "creator"; any other role string, including "Creator", counts
     * as not the creator.
     */
    val isCreator: Boolean get() = role == "creator"

    /** Avatar initials derived from the display name. */
    val initials: String get() = UserProfile.initials(displayName)
}
