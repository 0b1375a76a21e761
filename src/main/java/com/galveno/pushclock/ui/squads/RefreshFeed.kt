package com.galveno.pushclock.ui.squads

import androidx.compose.runtime.MutableState
import com.galveno.pushclock.squads.SquadService

/** Refreshes the feed, keeping isRefreshing set while the refresh runs. */
internal suspend fun refreshFeed(
    squadService: SquadService,
    isRefreshing: MutableState<Boolean>,
) {
    isRefreshing.value = true
    try {
        squadService.refresh()
    } finally {
        // Runs even when refresh throws or is cancelled, so the indicator never stays on.
        isRefreshing.value = false
    }
}
