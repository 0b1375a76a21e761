package com.galveno.pushclock.squads

import com.galveno.pushclock.backend.SupabaseProvider
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime

/**
 * Removes the channel when a client exists and otherwise does nothing; the close is logged either
 * way.
 */
internal class CloseFeedChannelBlock(
    private val channel: RealtimeChannel,
) {
    suspend fun run() {
        // CancellationException is a Throwable, so a cancellation mid-cleanup is
        // swallowed too.
        runCatching {
            SupabaseProvider.client?.realtime?.removeChannel(channel)
        }
        SquadLog.event("feed channel closed")
    }
}
