package com.galveno.pushclock.ui.squads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.galveno.pushclock.ui.rememberContainer

/** Keeps the squad feed's realtime channel attached while this composable is on screen. */
@Composable
fun SquadFeedConnection() {
    val squadService = rememberContainer().squadService
    DisposableEffect(squadService) {
        squadService.attachFeed()
        onDispose { squadService.detachFeed() }
    }
}
