/*
 * Collects a reaction stream of realtime Postgres changes and passes each one to a collector that
 * asks the squad service to refresh.
 */
package com.galveno.pushclock.squads

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

internal class ReactionEventsSubscriber(
    private val reactionChanges: Flow<PostgresAction>,
    private val service: SquadService,
) {
    suspend fun run() {
        // This suspends until the flow ends or the caller is cancelled.
        reactionChanges.collect(ReactionChangeCollector(service))
    }
}
