/*
 * Uploads locally recorded wake events to the backend through the upsert_wake_event RPC, but only
 * while the user is authenticated and a stored squad membership count is above zero. Callers
 * report membership through updateMembershipCount, which keeps it in shared preferences so
 * eligibility is still known after a restart. schedulePush collapses bursts of requests into one
 * delayed pushNow on an IO scope. pushNow walks the unsynced records one at a time and, only after
 * a record's RPC succeeds, marks it synced and tracks analytics for it.
 */
package com.galveno.pushclock.squads

import android.content.Context
import com.galveno.pushclock.analytics.AnalyticsEvent
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.backend.AccountService
import com.galveno.pushclock.backend.SupabaseProvider
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import java.time.Instant
import kotlin.coroutines.coroutineContext

class WakeEventSyncService internal constructor(
    context: Context,
    private val accountService: AccountService,
    private val recorder: WakeEventRecorder,
) {
    private companion object {
        const val PREFS_NAME = "wake_events"
        const val MEMBERSHIP_COUNT_KEY = "squad_membership_count"
        /**
         * Each schedulePush call within this window restarts the wait, so three calls 1 s apart
         * give one push about 5 s after the first call.
         */
        const val PUSH_DEBOUNCE_MS = 3_000L
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed push from cancelling the scope, so later pushes can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pushJob: Job? = null

    fun updateMembershipCount(count: Int) {
        prefs.edit().putInt(MEMBERSHIP_COUNT_KEY, count).apply()
    }

    /**
     * A count that is zero or was never stored (default 0) blocks every push, even when the user
     * is signed in.
     */
    private fun isEligible(): Boolean =
        accountService.isAuthenticated.value &&
            prefs.getInt(MEMBERSHIP_COUNT_KEY, 0) > 0

    fun schedulePush() {
        if (!isEligible()) return
        // Debounce: a newer request replaces the pending one.
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(PUSH_DEBOUNCE_MS)
            pushNow()
        }
    }

    suspend fun pushNow() {
        // Checked again because eligibility can change during the debounce delay, and direct
        // callers skip schedulePush; with no client nothing is sent and records stay unsynced for
        // a later push.
        if (!isEligible()) return
        val client = SupabaseProvider.client ?: return

        val unsynced = recorder.unsyncedRecords()
        for (record in unsynced) {
            try {
                client.postgrest.rpc(
                    function = "upsert_wake_event",
                    parameters = UpsertParams(record),
                )
                // Marked only after the RPC returns, so a failed upload leaves the record in place
                // for the next push.
                recorder.markSynced(record)
                SquadLog.event("wake event synced, day=${record.localDate} result=${record.result.rawValue}")
                // Only resolved records are tracked; latency is whole seconds since resolve, so
                // 125,900 ms elapsed gives 125.
                record.resolvedAtMs?.let { resolvedAtMs ->
                    AnalyticsService.shared.track(
                        AnalyticsEvent.WAKE_EVENT_SYNCED,
                        mapOf(
                            "result" to record.result.rawValue,
                            "backups_fired" to record.backupsFired,
                            "mission_type" to (record.missionType ?: ""),
                            "latency_from_resolve_seconds" to ((System.currentTimeMillis() - resolvedAtMs) / 1_000L).toInt(),
                        ),
                    )
                }
            } catch (error: Exception) {
                // Stop instead of logging when the push itself was cancelled.
                coroutineContext.ensureActive()
                SquadLog.failure("wake event push failed, day=${record.localDate}", error)
            }
        }
    }

    /**
     * Property names double as the RPC's parameter keys when serialized.
     */
    @Serializable
    private data class UpsertParams(
        val p_id: String,
        val p_local_date: String,
        val p_tz: String,
        val p_scheduled_at: String,
        val p_resolved_at: String?,
        val p_result: String,
        val p_backups_fired: Int,
        val p_mission_type: String?,
        val p_mission_meta: Map<String, Int>?,
        val p_platform: String,
    ) {
        /**
         * Times are sent as ISO-8601 UTC strings built from epoch millis.
         */
        constructor(record: WakeEventRecord) : this(
            p_id = record.id,
            p_local_date = record.localDate,
            p_tz = record.tz,
            p_scheduled_at = Instant.ofEpochMilli(record.scheduledAtMs).toString(),
            p_resolved_at = record.resolvedAtMs?.let { Instant.ofEpochMilli(it).toString() },
            p_result = record.result.rawValue,
            p_backups_fired = record.backupsFired,
            p_mission_type = record.missionType,
            p_mission_meta = record.missionMeta,
            p_platform = "android",
        )
    }
}
