package com.galveno.pushclock.ui.squads

import com.galveno.pushclock.squads.SquadService

/** Leaves the squad; any failure is swallowed. */
internal suspend fun leaveSquad(
    squadService: SquadService,
    squadId: String,
) {
    // Any exception from leave is dropped, so this always returns normally.
    runCatching { squadService.leave(squadId) }
}
