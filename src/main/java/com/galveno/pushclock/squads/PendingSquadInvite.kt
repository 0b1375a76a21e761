package com.galveno.pushclock.squads

/** An invite code the user typed, waiting to be previewed and joined. */
data class PendingSquadInvite(val code: String)
