/*
 * Turns each realtime Postgres change from the feed stream into a refresh request to the squad
 * service.
 */
package com.galveno.pushclock.squads

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.FlowCollector

internal class FeedChangeCollector(
    private val service: SquadService,
) : FlowCollector<PostgresAction> {
    override suspend fun emit(value: PostgresAction) {
        // The change itself is ignored, so every action type triggers the same call.
        service.scheduleRealtimeRefresh()
    }
}
