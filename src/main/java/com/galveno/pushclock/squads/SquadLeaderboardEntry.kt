package com.galveno.pushclock.squads

/** One leaderboard row: a squad member plus their wake stats. */
data class SquadLeaderboardEntry(
    val member: SquadMember,
    val stats: MemberWakeStats,
)
