package com.galveno.pushclock.squads

import com.galveno.pushclock.analytics.AnalyticsEvent
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.backend.AccountService
import com.galveno.pushclock.backend.SupabaseProvider
import com.galveno.pushclock.backend.UserProfile
import com.galveno.pushclock.data.AppPrefs
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import io.github.jan.supabase.realtime.RealtimeChannel

/**
 * The squads source of truth. Holds the live squads, per-squad rosters,
 * the squad feed, invites and reactions; performs every mutation
 * (create / invite / join / leave / remove / reaction).
 *
 * While a feed screen is attached ([attachFeed]), a Supabase Realtime
 * channel on `wake_events` and `wake_reactions` triggers a debounced
 * [refresh]; what's on screen is always the fetched server snapshot.
 */
class SquadService(
    private val accountService: AccountService,
    private val syncService: WakeEventSyncService,
    private val appPrefs: AppPrefs,
) {
    /**
     * SupervisorJob keeps one failed launch (a listener, subscribe or refresh) from cancelling the
     * other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Whether the user currently belongs to at least one squad. */
    val hasSquads: Boolean get() = _squads.value.isNotEmpty()

    private val _squads = MutableStateFlow<List<Squad>>(emptyList())
    val squads: StateFlow<List<Squad>> = _squads.asStateFlow()
    private val _rosters = MutableStateFlow<Map<String, List<SquadMember>>>(emptyMap())
    val rosters: StateFlow<Map<String, List<SquadMember>>> = _rosters.asStateFlow()
    private val _events = MutableStateFlow<List<RemoteWakeEvent>>(emptyList())
    val events: StateFlow<List<RemoteWakeEvent>> = _events.asStateFlow()
    private val _invites = MutableStateFlow<Map<String, SquadInvite>>(emptyMap())
    val invites: StateFlow<Map<String, SquadInvite>> = _invites.asStateFlow()
    private val _reactions = MutableStateFlow<Map<String, List<WakeReaction>>>(emptyMap())
    val reactions: StateFlow<Map<String, List<WakeReaction>>> = _reactions.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    private val _hasLoadedOnce = MutableStateFlow(false)
    val hasLoadedOnce: StateFlow<Boolean> = _hasLoadedOnce.asStateFlow()

    // Reaction overrides applied on top of the dummy squad's fixture reactions;
    // cleared when the dummy squad is turned off.
    @Volatile
    private var dummyReactionOverrides: Map<String, List<WakeReaction>> = emptyMap()

    // Live-feed state: the watch reference count (how many feed-bearing
    // screens are on screen), the open channel + its filter listeners, and
    // the debounced refresh below.
    private var feedChannel: RealtimeChannel? = null
    /**
     * Read from refresh on an IO thread outside the lock, hence volatile.
     */
    @Volatile
    private var feedInterest = 0
    private var feedListenJobs: List<Job> = emptyList()
    private var realtimeRefreshJob: Job? = null

    /**
     * Pull the user's live squad data: squads they belong to, member rosters,
     * recent events from their squad-mates, reactions on the newest of those
     * events, and usable invites. Errors are logged, not thrown, so the UI
     * stays on the last-known state when a refresh fails. A genuine
     * "you have no squads" surfaces as an empty [squads] list, not an error.
     * Clears all state when signed out.
     */
    suspend fun refresh() {
        // Signing out clears everything and resets hasLoadedOnce, so the next sign-in shows a
        // first-load state again.
        if (!accountService.isAuthenticated.value) {
            _squads.value = emptyList()
            _rosters.value = emptyMap()
            _events.value = emptyList()
            _reactions.value = emptyMap()
            _invites.value = emptyMap()
            _hasLoadedOnce.value = false
            updateMembershipCache()
            return
        }
        // Without a client, nothing is touched: isRefreshing and hasLoadedOnce keep their values.
        val client = SupabaseProvider.client ?: return

        _isRefreshing.value = true
        try {
            val squads = client.postgrest.from("squads")
                .select(Columns.ALL) { order("created_at", Order.ASCENDING) }
                .decodeList<Squad>()

            // Two-step roster join: raw member rows, then profiles matched by user id.
            val rows = client.postgrest.from("squad_members")
                .select(Columns.ALL)
                .decodeList<MemberRow>()

            val profiles = client.postgrest.from("profiles")
                .select(Columns.ALL)
                .decodeList<UserProfile>()
            // If a profile id is duplicated, the last row wins.
            val profilesById = profiles.associateBy { it.id }

            // Squads with no member rows get no roster entry at all.
            val rostersBySquad: Map<String, List<SquadMember>> = rows
                .groupBy { it.squadId }
                .mapValues { (_, list) ->
                    list
                        .map { row ->
                            val displayName = profilesById[row.userId]?.displayName
                            val avatarUrl = profilesById[row.userId]?.avatarUrl
                            SquadMember(
                                squadId = row.squadId,
                                userId = row.userId,
                                role = row.role,
                                joinedAtMs = parseTimestampMs(row.joinedAt) ?: 0L,
                                displayName = displayName,
                                avatarUrl = avatarUrl,
                            )
                        }
                        .sortedWith(
                            compareBy<SquadMember> { if (it.isCreator) 0 else 1 }.thenBy { it.joinedAtMs },
                        )
                }

            // Events from the last 31 days, newest date first.
            val monthAgoKey = WakeEventRecorder.dateKey(System.currentTimeMillis() - 31L * 86_400_000L)
            val eventRows = client.postgrest.from("wake_events")
                .select(Columns.ALL) {
                    filter { gte("local_date", monthAgoKey) }
                    order("local_date", Order.DESCENDING)
                }
                .decodeList<RemoteWakeEvent>()

            // Reactions are only fetched for events of the last two days.
            val twoDaysAgoKey = WakeEventRecorder.dateKey(System.currentTimeMillis() - 2L * 86_400_000L)
            // Date keys are compared as strings, so this relies on WakeEventRecorder.dateKey
            // producing keys that sort in date order.
            val todayEvents = eventRows.filter { it.localDate >= twoDaysAgoKey }

            val eventIds = todayEvents.map { it.id }
            // With no recent events the reactions query is skipped entirely instead of sending an
            // isIn filter with an empty list.
            val reactionsByEvent = if (eventIds.isEmpty()) {
                emptyMap()
            } else {
                val reactionRows = client.postgrest.from("wake_reactions")
                    .select(Columns.ALL) { filter { isIn("event_id", eventIds) } }
                    .decodeList<WakeReaction>()
                // Events with no reactions get no map entry; readers treat a missing key as no
                // reactions.
                reactionRows.groupBy { it.eventId }
            }

            // Invites the user can see, newest first; one usable invite per squad.
            val inviteRecords = client.postgrest.from("squad_invites")
                .select(Columns.ALL) { order("created_at", Order.DESCENDING) }
                .decodeList<SquadInviteRecord>()
            val nowMs = System.currentTimeMillis()
            val invitesBySquad = buildMap {
                for (record in inviteRecords) {
                    // Keep only the newest-per-squad invite that's still usable.
                    if (record.isUsable(nowMs) && !containsKey(record.squadId)) {
                        put(record.squadId, record.asInvite)
                    }
                }
            }

            // Every state write waits until all six fetches have succeeded, so a failure partway
            // leaves the previous snapshot fully intact rather than half-updated.
            _squads.value = squads
            _rosters.value = rostersBySquad
            _events.value = eventRows
            _reactions.value = reactionsByEvent
            _invites.value = invitesBySquad
            updateMembershipCache()
            applyDummySquad()

            // Open the live channel once squads exist while a feed is being watched.
            if (feedInterest > 0) openFeedChannel()
        } catch (e: Exception) {
            // ensureActive rethrows if this coroutine was cancelled, so a cancellation is not
            // logged as a refresh failure and swallowed like a network error.
            currentCoroutineContext().ensureActive()
            SquadLog.failure("refresh failed", e)
        } finally {
            _isRefreshing.value = false
            _hasLoadedOnce.value = true
        }
    }

    // MARK: - Dummy squad (loss-driver fixture)

    /**
     * Inject or strip the local-only dummy squad fixture, honouring the
     * `devShowDummySquad` pref. On → replace any previous fixture squad, roster,
     * events and invite with fresh ones and apply the fixture's reactions plus
     * [dummyReactionOverrides] on top of the current reactions. Off → drop the
     * overrides.
     */
    private suspend fun applyDummySquad() {
        if (!appPrefs.devShowDummySquad.first()) {
            dummyReactionOverrides = emptyMap()
            return
        }
        val fixture = SquadDummyData.make(accountService.currentUserId.value)
        // Any earlier fixture squad is filtered out first so repeated calls do not duplicate it.
        _squads.value = _squads.value.filterNot { it.id == SquadDummyData.SQUAD_ID } + fixture.squad
        _rosters.value = _rosters.value + (fixture.squad.id to fixture.members)
        _events.value = _events.value.filterNot { SquadDummyData.owns(it.id) } + fixture.events
        _invites.value = _invites.value + (fixture.squad.id to SquadDummyData.invite())
        // Overrides are added last so they win over the fixture's reactions for the same event id.
        _reactions.value = _reactions.value + fixture.reactions + dummyReactionOverrides
    }

    // MARK: - Mutations

    /** Create a new squad via the `create_squad` RPC, then refresh and queue a push. */
    suspend fun createSquad(name: String, emoji: String): SquadCreateResult {
        val client = SupabaseProvider.client ?: throw SquadServiceException(SquadServiceError.OTHER)
        return try {
            val result = client.postgrest.rpc(
                "create_squad",
                CreateSquadParams(p_name = name, p_emoji = emoji),
            ).decodeAs<SquadCreateResult>()
            AnalyticsService.shared.track(AnalyticsEvent.SQUAD_CREATED, mapOf("squad_emoji" to emoji))
            AnalyticsService.shared.setUserPropertiesIfChanged(mapOf("has_squad" to "true"))
            // refresh logs its own failures, so once the RPC has succeeded this call does not
            // throw because of a failed refresh.
            refresh()
            syncService.schedulePush()
            result
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw asSquadError(e)
        }
    }

    /** Create an invite for [squadId] via the `create_squad_invite` RPC and cache it. */
    suspend fun createInvite(squadId: String): SquadInvite {
        val client = SupabaseProvider.client ?: throw SquadServiceException(SquadServiceError.OTHER)
        try {
            val invite = client.postgrest.rpc(
                "create_squad_invite",
                SquadIdParams(p_squad_id = squadId),
            ).decodeAs<SquadInvite>()
            // Replaces any cached invite for this squad; the next refresh may replace it again
            // with the newest usable one from the server.
            _invites.value = _invites.value + (squadId to invite)
            return invite
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw asSquadError(e)
        }
    }

    /** Return the cached, unexpired invite for [squadId] if present; otherwise create one. */
    suspend fun ensureInvite(squadId: String): SquadInvite {
        val existing = _invites.value[squadId]
        // A missing expiry counts as 0, that is already expired, so a new invite is created.
        if (existing != null && (existing.expiresAtMs ?: 0L) > System.currentTimeMillis()) {
            return existing
        }
        return createInvite(squadId)
    }

    /**
     * Fetch a small invite preview without joining. Failures are thrown as
     * [SquadServiceException].
     */
    suspend fun previewInvite(code: String): SquadInvitePreview {
        val client = SupabaseProvider.client ?: throw SquadServiceException(SquadServiceError.OTHER)
        try {
            return client.postgrest.rpc(
                "preview_squad_invite",
                CodeParams(p_code = code),
            ).decodeAs<SquadInvitePreview>()
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw asSquadError(e)
        }
    }

    /**
     * Redeem an invite by code. Failures are thrown as [SquadServiceException].
     * Returns the resolved preview on success. Fires `SQUAD_JOINED`
     * (via `code`) unless the user was already a member.
     */
    suspend fun join(code: String): SquadInvitePreview {
        val client = SupabaseProvider.client ?: throw SquadServiceException(SquadServiceError.OTHER)
        try {
            val preview = client.postgrest.rpc(
                "redeem_squad_invite",
                CodeParams(p_code = code),
            ).decodeAs<SquadInvitePreview>()
            // Analytics fire only for a first join, so redeeming a code twice is not counted
            // twice.
            if (!preview.alreadyMember) {
                AnalyticsService.shared.track(
                    AnalyticsEvent.SQUAD_JOINED,
                    mapOf("via" to "code", "squad_size_after" to preview.memberCount),
                )
                AnalyticsService.shared.setUserPropertiesIfChanged(mapOf("has_squad" to "true"))
            }
            refresh()
            syncService.pushNow()
            return preview
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw asSquadError(e)
        }
    }

    /**
     * Leave the squad (`DELETE` own membership). Pass the squad explicitly —
     * the UI has it in the squads list — so the service doesn't carry UI
     * selection state.
     */
    @Throws(SquadServiceException::class)
    suspend fun leave(squadId: String) {
        val userId = accountService.currentUserId.value
            ?: throw SquadServiceException(SquadServiceError.NOT_AUTHENTICATED)
        val client = SupabaseProvider.client ?: throw SquadServiceException(SquadServiceError.OTHER)
        try {
            client.postgrest.from("squad_members").delete {
                filter {
                    eq("squad_id", squadId)
                    eq("user_id", userId)
                }
            }
            SquadLog.event("left squad $squadId")
            // The squad is removed locally before refresh, so it disappears even if the refresh
            // fails.
            _squads.value = _squads.value.filterNot { it.id == squadId }
            _rosters.value = _rosters.value - squadId
            _invites.value = _invites.value - squadId
            updateMembershipCache()
            refresh()
            // Checked after refresh so the property reflects the server's squad list when the
            // refresh succeeded.
            if (_squads.value.isEmpty()) {
                AnalyticsService.shared.setUserPropertiesIfChanged(mapOf("has_squad" to "false"))
            }
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw asSquadError(e)
        }
    }

    /** Remove another member of the squad. */
    @Throws(SquadServiceException::class)
    suspend fun removeMember(squadId: String, userId: String) {
        val client = SupabaseProvider.client ?: throw SquadServiceException(SquadServiceError.OTHER)
        try {
            client.postgrest.from("squad_members").delete {
                filter {
                    eq("squad_id", squadId)
                    eq("user_id", userId)
                }
            }
            SquadLog.event("removed a member from squad $squadId")
            refresh()
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw asSquadError(e)
        }
    }

    // MARK: - Reactions

    /**
     * Set (or replace) the current user's reaction on [eventId]. Pass `null`
     * to clear. Deletes any prior reaction by this user, then inserts the
     * new one.
     */
    @Throws(SquadServiceException::class)
    suspend fun setReaction(eventId: String, emoji: String?) {
        val userId = accountService.currentUserId.value
            ?: throw SquadServiceException(SquadServiceError.NOT_AUTHENTICATED)
        val client = SupabaseProvider.client ?: throw SquadServiceException(SquadServiceError.OTHER)

        // Drop any prior reaction from this user, then insert the new one if present.
        try {
            // Delete then insert gives at most one reaction per user per event. If the insert
            // fails, the delete has already happened.
            client.postgrest.from("wake_reactions").delete {
                filter {
                    eq("event_id", eventId)
                    eq("user_id", userId)
                }
            }
            if (emoji != null) {
                client.postgrest.from("wake_reactions").insert(
                    listOf(WakeReaction(eventId = eventId, userId = userId, emoji = emoji)),
                )
            }

            // Patch local state so the UI updates without waiting for a refresh.
            val existing = _reactions.value[eventId].orEmpty()
            val withoutMine = existing.filterNot { it.userId == userId }
            val updated = if (emoji != null) {
                withoutMine + WakeReaction(eventId = eventId, userId = userId, emoji = emoji)
            } else {
                withoutMine
            }
            // Clearing the last reaction stores an empty list under eventId rather than removing
            // the key.
            _reactions.value = _reactions.value + (eventId to updated)

            SquadLog.event("reaction ${emoji ?: "cleared"} on event $eventId")
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            throw asSquadError(e)
        }
    }

    // MARK: - Live feed

    /**
     * Register one more on-screen feed watcher and make sure the realtime
     * channel is up. Balanced by [detachFeed] — call from the screen's
     * effect and cleanup so the channel only runs while something's shown.
     */
    @Synchronized
    fun attachFeed() {
        feedInterest++
        openFeedChannel()
    }

    /** Release one feed watcher; tears the channel down when none remain. */
    @Synchronized
    fun detachFeed() {
        // Clamped at zero so an extra detach cannot push the count negative. A negative count
        // would make the next attach leave it at zero or below and never reopen the channel.
        feedInterest = (feedInterest - 1).coerceAtLeast(0)
        if (feedInterest == 0) closeFeedChannel()
    }

    /**
     * Open the feed channel — two scoped change listeners, one per
     * table (`wake_events`, `wake_reactions`) — and subscribe it.
     * Idempotent; a no-op without a session, a client or any squads to watch.
     */
    @Synchronized
    private fun openFeedChannel() {
        // Idempotency guard: attachFeed and refresh both call this, and a second channel would
        // double every refresh.
        if (feedChannel != null) return
        if (!accountService.isAuthenticated.value || !hasSquads) return
        val client = SupabaseProvider.client ?: return
        val channel = client.realtime.channel("squad-feed")
        // Set before subscribing so a concurrent call sees the channel as already open.
        feedChannel = channel
        val eventChanges = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "wake_events"
        }
        val reactionChanges = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "wake_reactions"
        }
        feedListenJobs = listOf(
            scope.launch { eventChanges.collect { scheduleRealtimeRefresh() } },
            scope.launch { reactionChanges.collect { scheduleRealtimeRefresh() } },
        )
        // Subscribe is launched only after both change flows are declared on the channel.
        // Failures, including cancellation, are logged and never rethrown to the caller.
        scope.launch {
            runCatching { channel.subscribe() }
                .onSuccess { SquadLog.event("feed channel subscribed") }
                .onFailure { SquadLog.failure("feed channel subscribe failed", it) }
        }
    }

    /** Stop listening and remove the channel (which also unsubscribes it). */
    @Synchronized
    private fun closeFeedChannel() {
        val channel = feedChannel ?: return
        feedChannel = null
        for (job in feedListenJobs) job.cancel()
        feedListenJobs = emptyList()
        // A debounced refresh still pending is dropped along with the listeners.
        realtimeRefreshJob?.cancel()
        realtimeRefreshJob = null
        // Removes the channel when a client exists and otherwise does nothing; the close is logged
        // either way. CancellationException is a Throwable, so a cancellation mid-cleanup is
        // swallowed too.
        scope.launch {
            runCatching {
                SupabaseProvider.client?.realtime?.removeChannel(channel)
            }
            SquadLog.event("feed channel closed")
        }
    }

    /**
     * Debounced re-poll, scheduled when the realtime channel reports a
     * change on one of its filtered tables. Re-running [refresh] is the
     * whole update model — realtime only decides *when* — and a burst of
     * changes within 400 ms collapses into one fetch.
     */
    @Synchronized
    internal fun scheduleRealtimeRefresh() {
        // Each change cancels the pending refresh and restarts the 400 ms wait. Changes at 0, 100
        // and 300 ms give one refresh at about 700 ms.
        realtimeRefreshJob?.cancel()
        realtimeRefreshJob = scope.launch {
            delay(400)
            refresh()
        }
    }

    /// Update the WakeEventSyncService membership count from the current
    /// squads list and queue a push while the user is in any squad.
    private fun updateMembershipCache() {
        syncService.updateMembershipCount(_squads.value.size)
        if (_squads.value.isNotEmpty()) syncService.schedulePush()
    }

    /**
     * Normalize errors to the [SquadServiceException] shape callers expect;
     * other exceptions are classified via [SquadServiceError.from].
     */
    private fun asSquadError(e: Exception): SquadServiceException {
        // Already-classified errors pass through unchanged instead of being wrapped twice.
        if (e is SquadServiceException) return e
        return SquadServiceException(SquadServiceError.from(e), e)
    }

    companion object {
        const val STATS_WINDOW_DAYS = 30

        /** Emoji offered for reactions. */
        val REACTION_EMOJI: List<String> = listOf("🔥", "😂", "💀", "👏")
    }

    // MARK: - Internal RPC param shapes

    @Serializable
    private data class SquadIdParams(val p_squad_id: String)

    @Serializable
    private data class CodeParams(val p_code: String)

    @Serializable
    private data class CreateSquadParams(
        val p_name: String,
        val p_emoji: String,
    )

    /** Raw `squad_members` row used pre-join. */
    @Serializable
    private data class MemberRow(
        @SerialName("squad_id") val squadId: String,
        @SerialName("user_id") val userId: String,
        val role: String,
        @SerialName("joined_at") val joinedAt: String,
    )

}
