package com.galveno.pushclock.squads

import io.github.jan.supabase.realtime.RealtimeChannel

internal class SubscribeFeedChannelBlock(
    private val channel: RealtimeChannel,
) {
    suspend fun run() {
        // Failures, including cancellation, are logged and never rethrown to the caller.
        runCatching { channel.subscribe() }
            .onSuccess { SquadLog.event("feed channel subscribed") }
            .onFailure { SquadLog.failure("feed channel subscribe failed", it) }
    }
}
