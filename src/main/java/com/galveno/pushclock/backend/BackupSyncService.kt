package com.galveno.pushclock.backend

import android.content.Context
import com.galveno.pushclock.backend.backup.BackupAlarmDto
import com.galveno.pushclock.backend.backup.BackupCompletionsDto
import com.galveno.pushclock.backend.backup.BackupWire
import com.galveno.pushclock.backend.backup.toAlarm
import com.galveno.pushclock.backend.backup.toWireDto
import com.galveno.pushclock.data.AlarmStore
import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.data.BackupPassthroughStore
import com.galveno.pushclock.data.CompletionStore
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Backup sync to Supabase — restores alarms, completion history, goal time and the onboarding flag
 * from the user's backup row and pushes debounced whole-JSON snapshots back. Restores are additive:
 * alarms are imported and completions merged, never replaced.
 */
class BackupSyncService(
    private val appContext: Context,
    private val account: AccountService,
    private val alarmStore: AlarmStore,
    private val completionStore: CompletionStore,
    private val appPrefs: AppPrefs,
    private val passthrough: BackupPassthroughStore,
) {
    /**
     * SupervisorJob keeps one failed push from cancelling the scope, so later schedulePush calls
     * can still launch. IO suits the network upsert.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val hydrationPrefs by lazy {
        appContext.getSharedPreferences(HYDRATION_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * schedulePush is not a suspend function and may be called from any thread, so every caller
     * must see the latest job to cancel it.
     */
    @Volatile
    private var pushJob: Job? = null

    /**
     * The user id is lowercased, so ids that differ only in case share one hydration flag on this
     * install.
     */
    private fun hydrationKey(userId: String) = "backupHydrated.${userId.lowercase()}"
    private fun isHydrated(userId: String) = hydrationPrefs.getBoolean(hydrationKey(userId), false)
    private fun markHydrated(userId: String) =
        hydrationPrefs.edit().putBoolean(hydrationKey(userId), true).apply()

    /**
     * Cancels any pending push and forgets this install's hydration state for every user, plus any
     * held pass-through data.
     */
    suspend fun clearLocalSyncState() {
        // Cancel first, so a pending debounced push can't fire against the hydration state and
        // pass-through that are being cleared.
        pushJob?.cancel()
        hydrationPrefs.edit().clear().apply()
        passthrough.clear()
    }

    /**
     * Pulls this user's backup (if any) and merges it in, then pushes this install's state. A missing
     * row seeds the remote from local; a failed read does not push and does not mark hydration done.
     */
    suspend fun restoreAndSync() {
        val client = SupabaseProvider.client ?: return
        val userId = account.currentUserId.value ?: return

        val remote = try {
            client.postgrest.from(TABLE)
                .select {
                    filter { eq("user_id", userId) }
                    limit(1)
                }
                .decodeList<RemoteBackup>()
                .firstOrNull()
        } catch (e: Exception) {
            // Read failed — don't merge, and don't push: a failed read must never be mistaken
            // for "no backup yet" and overwrite remote data.
            currentCoroutineContext().ensureActive()
            BackupLog.failure("pull failed — not pushing", e)
            return
        }

        if (remote == null) {
            // First backup for this user — nothing remote to preserve, so clear the pass-through.
            BackupLog.sync("no remote backup yet — seeding this device's state")
            // With the pass-through cleared, the overlays in pushNow carry only this install's
            // data.
            passthrough.record(null, null)
        } else {
            applyRemote(remote)
        }

        // This must precede pushNow. pushNow calls restoreAndSync while the user is unhydrated, so
        // reversing the order would loop. A failed pull returns before this line, which ends that
        // cycle.
        markHydrated(userId)
        pushNow()
    }

    private suspend fun applyRemote(remote: RemoteBackup) {
        // 1. Record the remote blobs as pass-through before mapping, so a record that fails to decode
        //    below is still carried along by later pushes.
        passthrough.record(remote.alarms, remote.completions)

        // 2. Decode element by element: one bad record costs only itself, not the whole restore.
        //    Records that toAlarm() rejects (wake-up checks) are counted as skipped.
        remote.alarms?.let { alarmsJson ->
            val decoded = alarmsJson.mapNotNull { element ->
                runCatching {
                    BackupWire.json.decodeFromJsonElement(BackupAlarmDto.serializer(), element)
                }.getOrElse { e ->
                    BackupLog.failure("skipping an undecodable alarm in the backup", e)
                    null
                }
            }
            val alarms = decoded.mapNotNull { it.toAlarm() }
            // Counts only records that toAlarm rejected. Undecodable elements were dropped earlier
            // and logged on their own. For example, 5 elements with 1 undecodable and 1 rejected
            // give decoded = 4, alarms = 3 and skipped = 1.
            val skipped = decoded.size - alarms.size
            if (skipped > 0) {
                BackupLog.sync("skipped $skipped wake-up-check record(s) on import")
            }
            val added = alarmStore.importAlarms(alarms)
            BackupLog.sync("restored $added new alarm(s) of ${alarms.size} in the backup")
        }

        // 3. Completion history + goal. An undecodable completions blob is skipped without blocking
        //    the onboarding-flag adoption below.
        val completions = remote.completions?.let { blob ->
            runCatching {
                BackupWire.json.decodeFromJsonElement(BackupCompletionsDto.serializer(), blob)
            }.getOrElse { e ->
                BackupLog.failure("completions were undecodable — leaving local history alone", e)
                null
            }
        }
        if (completions != null) {
            val added = completionStore.mergeSnapshot(completions)
            BackupLog.sync("restored $added new completed day(s)")
            // Goal time: adopted only when this device has no goal time set.
            if (appPrefs.goalTimeIfSet() == null && completions.goalHour != null) {
                // A backup with an hour but no minute sets the goal to that hour at :00.
                appPrefs.setGoalTime(completions.goalHour, completions.goalMinute ?: 0)
            }
        }

        // 4. Onboarding flag — adopted only when the backup says true and this device hasn't
        //    finished onboarding.
        if (remote.onboardingCompleted != true) return
        // Reads the flag's current value once instead of collecting the flow.
        if (appPrefs.onboardingCompleted.first()) return // already done — no write.
        appPrefs.adoptRestoredOnboarding()
        BackupLog.sync("adopted onboarding_completed from the backup")
    }

    /**
     * Schedules a debounced push of the whole snapshot — cancelling any pending one so a burst of
     * mutations coalesces into one upsert after [PUSH_DEBOUNCE_MS] of quiet. No-op signed-out.
     */
    fun schedulePush() {
        if (!account.isAuthenticated.value) return
        // A pending push is replaced, not queued. Mutations at 0 s, 1 s and 2 s lead to a single
        // push near 5 s.
        pushJob?.cancel()
        pushJob = scope.launch {
            delay(PUSH_DEBOUNCE_MS)
            ensureActive() // a newer mutation superseded this one mid-delay — skip the stale push.
            pushNow()
        }
    }

    /** Upserts the current local backup snapshot (best-effort; logged on failure). */
    suspend fun pushNow() {
        val client = SupabaseProvider.client ?: return
        val userId = account.currentUserId.value ?: return
        // Don't push before this install has pulled, so existing remote data isn't clobbered.
        if (!isHydrated(userId)) {
            BackupLog.sync("push requested before this install's first pull — pulling instead")
            restoreAndSync()
            return
        }
        try {
            val ownAlarms = alarmStore.alarms.value
                .filterNot { it.isWakeUpCheck }
                .map { it.toWireDto() }
            // Encoding a list yields a JsonArray and encoding the snapshot yields a JsonObject, so
            // these casts match what the serializers produce.
            val ownAlarmsJson = BackupWire.json.encodeToJsonElement(ListSerializer(BackupAlarmDto.serializer()), ownAlarms) as JsonArray
            val ownSnapshot = completionStore.exportSnapshot()
            val ownCompletionsJson = BackupWire.json.encodeToJsonElement(BackupCompletionsDto.serializer(), ownSnapshot) as JsonObject
            val goal = appPrefs.goalTimeIfSet()

            val row = buildJsonObject {
                put("user_id", userId)
                // Overlay this install's own data on top of the remote pass-through state.
                put("alarms", passthrough.overlayAlarms(ownAlarmsJson))
                put("completions", passthrough.overlayCompletions(withGoal(ownCompletionsJson, goal)))
                // When no goal is set, the row has no goal columns at all.
                if (goal != null) {
                    put("goal_hour", goal.first)
                    put("goal_minute", goal.second)
                }
                put("onboarding_completed", appPrefs.onboardingCompleted.first())
                put("schema_version", SCHEMA_VERSION)
                // Instant.toString gives an ISO-8601 timestamp in UTC.
                put("device_updated_at", Instant.now().toString())
            }
            client.postgrest.from(TABLE).upsert(listOf(row))
            BackupLog.sync("pushed ${ownAlarms.size} alarm(s)")
        } catch (e: Exception) {
            // Same as the pull: cancellation is rethrown rather than logged as a failed push.
            currentCoroutineContext().ensureActive()
            BackupLog.failure("push failed", e)
        }
    }

    /** Folds the current goal time into the completions object. */
    private fun withGoal(completions: JsonObject, goal: Pair<Int, Int>?): JsonObject {
        if (goal == null) return completions
        // In a map plus, the right side wins on duplicate keys. The current goal therefore
        // replaces any goalHour or goalMinute already in the snapshot.
        return JsonObject(completions + buildJsonObject {
            put("goalHour", goal.first)
            put("goalMinute", goal.second)
        })
    }

    /**
     * One `user_backups` row as decoded from the table. The backup fields stay as raw
     * [JsonArray]/[JsonObject] so each is decoded element by element (see [applyRemote]) rather than
     * failing the whole row on one bad record. Every field defaults to null, so a row missing a
     * column still decodes.
     */
    @Serializable
    private data class RemoteBackup(
        val alarms: JsonArray? = null,
        val completions: JsonObject? = null,
        @SerialName("onboarding_completed") val onboardingCompleted: Boolean? = null,
    )

    private companion object {
        const val HYDRATION_PREFS = "backup_hydration"
        const val PUSH_DEBOUNCE_MS = 3000L
        const val TABLE = "user_backups"
        const val SCHEMA_VERSION = 1
    }
}
