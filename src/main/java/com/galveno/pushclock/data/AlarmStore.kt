/*
 * Declares a Preferences DataStore named "alarms" as a Context extension, along with the string
 * keys under which alarms, a corrupt-data backup, mission progress and a pending alarm are stored.
 */
package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import android.util.Log
import androidx.datastore.preferences.core.edit
import com.galveno.pushclock.alarm.AlarmScheduler
import com.galveno.pushclock.analytics.AnalyticsEvent
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.MissionConfig
import com.galveno.pushclock.models.Weekday
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val RE_RING_DELAY_MS: Long = 300

/**
 * The property delegate keeps one DataStore instance per process for this file name.
 */
internal val Context.alarmDataStore: DataStore<Preferences> by preferencesDataStore(name = "alarms")

internal val ALARMS_KEY: Preferences.Key<String> = stringPreferencesKey("alarms_json")

internal val ALARMS_CORRUPT_BACKUP_KEY: Preferences.Key<String> =
    stringPreferencesKey("alarms_corrupt_backup")

internal val MISSION_PROGRESS_KEY: Preferences.Key<String> =
    stringPreferencesKey("mission_progress_json")

internal val PENDING_ALARM_KEY: Preferences.Key<String> = stringPreferencesKey("pending_alarm_json")

/**
 * Single source of truth for alarms. Owns mutation and owns the AlarmScheduler —
 * callers just mutate the store and it reschedules.
 *
 * `upsert`/`delete`/`reconcileAll` update the in-memory `StateFlow` synchronously
 * and then `persist` to DataStore asynchronously.
 */
class AlarmStore(private val context: Context) {

    private val scheduler = AlarmScheduler(context)
    /**
     * With SupervisorJob, a failed launch does not cancel loadJob or other pending writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Blobs with fields this Alarm model does not declare still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _alarms = MutableStateFlow<List<Alarm>>(emptyList())
    val alarms: StateFlow<List<Alarm>> = _alarms.asStateFlow()

    // Index of the last committed mission stage per alarm id, persisted to DataStore.
    private val missionProgress = ConcurrentHashMap<String, Int>()

    // The DataStore → _alarms seed, retained so mutators that run before load
    // completes can await it instead of merging into a still-empty state.
    private val loadJob: Job = scope.launch { loadFromDisk() }

    private suspend fun ensureLoaded() {
        loadJob.join()
    }

    /** Suspends until the persisted alarm list has been loaded. */
    suspend fun awaitLoaded() = ensureLoaded()

    // Id of the alarm currently ringing. Exempts its wake-up check from
    // reconcile sweeps (see [sweepStaleWakeUpChecks]).
    @Volatile
    var activeAlarmIdProvider: () -> String? = { null }

    /** Invoked after every [persist]. */
    @Volatile
    var onMutated: () -> Unit = {}

    /**
     * This block must stay below the loadJob declaration and the two hooks: initializers run in
     * declaration order, so placed above them, ensureLoaded would read loadJob before it is
     * assigned and reconcileAll could call a hook that is still null.
     */
    init {
        scope.launch {
            ensureLoaded()
            reconcileAll()
        }
    }

    private suspend fun loadFromDisk() {
        val prefs = context.alarmDataStore.data.first()
        val raw = prefs[ALARMS_KEY]
        val loaded = decodeAlarms(json, raw) { e ->
            // Never crash on a persisted blob we can't read — start from an empty
            // list. The raw data is kept under ALARMS_CORRUPT_BACKUP_KEY (below).
            Log.e(TAG, "Alarm decode failed; starting from an empty list", e)
        }
        if (loaded == null) {
            // Keep the raw undecodable blob so it can still be recovered.
            context.alarmDataStore.edit { it[ALARMS_CORRUPT_BACKUP_KEY] = raw ?: "" }
        }
        val fromDisk = loaded ?: emptyList()
        // MERGE with edits made while load was in flight (see mergeLoadedAlarms).
        // CAS loop: a concurrent mutator between value-read and set must not be
        // clobbered — retry with the fresh current and re-merge.
        while (true) {
            val current = _alarms.value
            val merged = mergeLoadedAlarms(fromDisk, current)
            if (_alarms.compareAndSet(current, merged)) {
                // If the edits added anything, re-persist the merged superset.
                if (merged != fromDisk) {
                    context.alarmDataStore.edit { it[ALARMS_KEY] = json.encodeToString(merged) }
                }
                break
            }
        }
        // This reads the same snapshot as the alarms. An unreadable progress blob is ignored and
        // every alarm then resumes from 0.
        prefs[MISSION_PROGRESS_KEY]?.takeIf { it.isNotBlank() }?.let { blob ->
            runCatching { json.decodeFromString<Map<String, Int>>(blob) }
                .getOrNull()?.let { missionProgress.putAll(it) }
        }
    }

    private fun persist(list: List<Alarm>) {
        // Update the flow synchronously so callers see the new list immediately,
        // then persist to disk on the IO scope and notify [onMutated].
        _alarms.value = list
        scope.launch {
            // DataStore runs edits one at a time; reading the flow inside the edit means the
            // last edit to run always stores the newest list.
            context.alarmDataStore.edit { it[ALARMS_KEY] = json.encodeToString(_alarms.value) }
        }
        // This runs on the caller's thread before the DataStore write has finished.
        onMutated()
    }

    /**
     * Bulk-merge alarms decoded from an import backup. Strictly ADDITIVE: a backup ID that
     * already exists locally (case-insensitively) is SKIPPED, so a re-import never overwrites
     * live state. Returns the number of alarms actually added. One [persist] for the whole batch.
     */
    suspend fun importAlarms(incoming: List<Alarm>): Int {
        ensureLoaded()
        val current = _alarms.value
        val localIds = current.mapTo(HashSet()) { it.id.lowercase() }
        // Route through the same normalized() guard the load path uses.
        val added = incoming
            .filter { localIds.add(it.id.lowercase()) }
            .map { it.normalized() }
        // Nothing to add means nothing is written and onMutated is not called.
        if (added.isEmpty()) return 0
        persist(current + added)
        // Re-arm the enabled imports so they actually ring (persist() doesn't schedule).
        added.filter { it.isEnabled }.forEach { reschedule(it) }
        return added.size
    }

    fun upsert(alarm: Alarm) {
        val current = _alarms.value.toMutableList()
        val isNewAlarm = current.none { it.id == alarm.id }
        val idx = current.indexOfFirst { it.id == alarm.id }
        if (idx >= 0) current[idx] = alarm else current.add(alarm)
        persist(current)
        reschedule(alarm)
        // Editing an alarm drops a wake-up check booked off its previous schedule.
        if (!isNewAlarm) cancelPendingWakeUpCheck(alarm.id, "edited")
        // Only fire ALARM_CREATED for genuinely new alarms, not edits to existing ones.
        if (isNewAlarm) {
            AnalyticsService.shared.track(
                AnalyticsEvent.ALARM_CREATED,
                mapOf(
                    "alarm_name" to alarm.name,
                    "hour" to alarm.hour,
                    "minute" to alarm.minute,
                    "repeat_days" to Weekday.sundayFirst
                        .filter { it in alarm.repeatDays }
                        .joinToString(",") { it.shortName },
                    "sound" to alarm.sound.rawValue,
                    "wake_up_check" to alarm.wakeUpCheckEnabled.toString(),
                ),
            )
        }
    }

    fun delete(id: String) {
        // The request code comes from the stored record, which must be read before persist removes
        // it.
        _alarms.value.firstOrNull { it.id == id }?.let {
            scheduler.cancel(it.requestCode, it.name)
        }
        persist(_alarms.value.filterNot { it.id == id })
        // A pending wake-up check of a deleted alarm must not ring on its own.
        cancelPendingWakeUpCheck(id, "deleted")
    }

    fun setEnabled(id: String, enabled: Boolean) {
        val list = _alarms.value
        val idx = list.indexOfFirst { it.id == id }
        // An unknown id is a no-op, and no record is created.
        if (idx < 0) return
        upsert(list[idx].copy(isEnabled = enabled))
    }

    fun byId(id: String): Alarm? = _alarms.value.firstOrNull { it.id == id }

    /**
     * Stash a not-yet-committed alarm under PENDING_ALARM_KEY so it can be adopted
     * later by [materializePendingAlarm] if the process dies before it is saved.
     */
    fun stagePendingAlarm(alarm: Alarm) {
        scope.launch {
            context.alarmDataStore.edit { it[PENDING_ALARM_KEY] = json.encodeToString(alarm) }
        }
    }

    /**
     * Adopt a staged pending alarm that never reached upsert. No-op when a real
     * alarm with that id is already persisted. The staged marker is cleared in
     * every case.
     */
    suspend fun materializePendingAlarm() {
        // Gate on a truly loaded state: otherwise the no-op check below sees the
        // empty initial flow and re-upserts a stale pending copy over a real alarm.
        ensureLoaded()
        // The marker is read from DataStore, not from the in-memory list.
        val blob = context.alarmDataStore.data.first()[PENDING_ALARM_KEY]
        if (!blob.isNullOrBlank()) {
            // normalized(): keep the same de-arm guard the load path applies.
            val pending = runCatching { json.decodeFromString<Alarm>(blob).normalized() }
                .getOrNull()
            if (pending != null && _alarms.value.none { it.id == pending.id }) {
                upsert(pending)
                // The flag is set only when an alarm was actually adopted.
                AppPrefs(context).setHasCreatedFirstAlarm()
            }
        }
        // The marker is cleared even when the blob was blank or failed to decode.
        context.alarmDataStore.edit { it.remove(PENDING_ALARM_KEY) }
    }

    /**
     * (Re-)arm one alarm: always cancel its current schedule first, then, if enabled,
     * arm a regular alarm at its next fire time, or a wake-up check at its stored
     * fire time when that is still in the future.
     */
    private fun reschedule(alarm: Alarm) {
        // Always clear any existing armed request for this alarm id first.
        scheduler.cancel(alarm.requestCode, alarm.name)

        // A disabled alarm ends here with its schedule cancelled and nothing armed.
        if (!alarm.isEnabled) return

        // A wake-up check whose fire time already passed is not re-armed.
        if (alarm.isWakeUpCheck) {
            // A check without a fire time stays de-armed.
            val firesAt = alarm.wakeUpCheckFiresAt ?: return
            // A past check keeps its record until the sweep removes it, 30 minutes after its fire
            // time.
            if (firesAt > System.currentTimeMillis()) {
                scheduler.schedule(
                    firesAt,
                    alarm.requestCode,
                    alarm.name,
                    alarm.id,
                    alarm.sound.rawValue,
                    alarm.hapticsEnabled,
                )
            }
            return
        }

        val firesAt = alarm.nextFireTimeMillis() ?: run {
            Log.w(TAG, "Enabled alarm has no next fire; left de-armed id=${alarm.id} name=${alarm.name}")
            return
        }
        scheduler.schedule(
            firesAt,
            alarm.requestCode,
            alarm.name,
            alarm.id,
            alarm.sound.rawValue,
            alarm.hapticsEnabled,
        )
    }

    /** Sweep stale wake-up checks, then re-arm every alarm. */
    fun reconcileAll() {
        // The sweep goes first so the loop below iterates the pruned list.
        sweepStaleWakeUpChecks()
        _alarms.value.forEach { reschedule(it) }
    }

    fun handleFire(alarmId: String, onDone: () -> Unit) {
        scope.launch(Dispatchers.Main) {
            ensureLoaded()
            _alarms.value.firstOrNull { it.id == alarmId }?.let { current ->
                // One-time alarms disable themselves after firing; others re-arm.
                if (current.isOneTime) {
                    // The alarm already exists, so this upsert also cancels and removes any
                    // wake-up check booked for it.
                    upsert(current.copy(isEnabled = false))
                } else {
                    reschedule(current)
                }
            }
            // onDone is called even when no alarm has this id.
            onDone()
        }
    }

    /** Ring the alarm again after [delayMs]. */
    fun reRing(alarmId: String, delayMs: Long = RE_RING_DELAY_MS) {
        val current = byId(alarmId) ?: return
        // This is armed under the alarm's own requestCode, so reschedule's cancel in
        // cancelPendingReRing clears it.
        scheduler.schedule(
            System.currentTimeMillis() + delayMs,
            current.requestCode,
            current.name,
            current.id,
            current.sound.rawValue,
            current.hapticsEnabled,
            true,
        )
    }

    /** Cancel a pending re-ring by restoring the alarm's regular schedule. */
    fun cancelPendingReRing(alarmId: String) {
        reschedule(byId(alarmId) ?: return)
    }

    /**
     * Book a wake-up check 10 minutes from now for [parentId], if that alarm has
     * wake-up checks enabled and no check is booked for it yet. The check is
     * dismissed by typing a code.
     */
    fun bookWakeUpCheck(parentId: String) {
        scope.launch(Dispatchers.Main) {
            ensureLoaded()
            val parent = _alarms.value.firstOrNull { it.id == parentId } ?: return@launch
            if (parent.isWakeUpCheck || !parent.wakeUpCheckEnabled) return@launch
            // At most one check is booked per parent.
            if (_alarms.value.any { it.isWakeUpCheck && it.wakeUpCheckParentId == parentId }) return@launch
            val firesAt = System.currentTimeMillis() + WAKE_UP_CHECK_DELAY_MS
            // The displayed hour and minute are derived from firesAt in local time. For example,
            // booked at 07:55 gives firesAt 08:05, so hour 8 and minute 5. Arming uses firesAt
            // itself.
            val cal = Calendar.getInstance().apply { timeInMillis = firesAt }
            val check = Alarm(
                name = "Wake-up Check",
                hour = cal.get(Calendar.HOUR_OF_DAY),
                minute = cal.get(Calendar.MINUTE),
                isEnabled = true,
                repeatDays = emptySet(),
                missions = listOf(MissionConfig(dismissMethodId = "typecode")),
                sound = parent.sound,
                hapticsEnabled = parent.hapticsEnabled,
                wakeUpCheckEnabled = true,
                isWakeUpCheck = true,
                wakeUpCheckParentId = parentId,
                wakeUpCheckFiresAt = firesAt,
            )
            persist(_alarms.value + check)
            scheduler.schedule(
                firesAt,
                check.requestCode,
                check.name,
                check.id,
                check.sound.rawValue,
                check.hapticsEnabled,
            )
            Log.i(TAG, "Booked a wake-up check after a completed mission; it rings in 10 minutes and is dismissed by typing a code id=${check.id} parent=$parentId")
        }
    }

    /** Cancel and remove a completed wake-up check. */
    fun retireWakeUpCheck(checkId: String) {
        // An id that belongs to a regular alarm is ignored.
        val check = _alarms.value.firstOrNull { it.id == checkId && it.isWakeUpCheck }
            ?: return
        scheduler.cancel(check.requestCode, check.name)
        persist(_alarms.value.filter { it.id != checkId })
        Log.i(TAG, "Wake-up check completed; cancelled its schedule and removed the record id=$checkId")
    }

    /** Cancel and remove the pending wake-up checks booked for [parentId]. */
    private fun cancelPendingWakeUpCheck(parentId: String, source: String) {
        val checks = _alarms.value.filter { it.isWakeUpCheck && it.wakeUpCheckParentId == parentId }
        if (checks.isEmpty()) return
        checks.forEach { scheduler.cancel(it.requestCode, it.name) }
        persist(_alarms.value.filterNot { it.isWakeUpCheck && it.wakeUpCheckParentId == parentId })
        Log.i(TAG, "Dropped a pending wake-up check because its alarm was $source parent=$parentId")
    }

    /**
     * Drop check records whose ring came and went without being completed:
     * checks with no fire time or one more than [STALE_WAKE_UP_CHECK_MS] in the past.
     * A check currently ringing on [activeAlarmIdProvider] is never removed.
     */
    private fun sweepStaleWakeUpChecks() {
        val now = System.currentTimeMillis()
        // The ringing id is exempt, so a check being answered is not removed from under its
        // screen.
        val ringing = activeAlarmIdProvider()
        val stale = _alarms.value.filter {
            val firesAt = it.wakeUpCheckFiresAt
            it.isWakeUpCheck && it.id != ringing &&
                (firesAt == null || now - firesAt > STALE_WAKE_UP_CHECK_MS)
        }
        if (stale.isEmpty()) return
        stale.forEach { scheduler.cancel(it.requestCode, it.name) }
        val staleIds = stale.mapTo(HashSet()) { it.id }
        persist(_alarms.value.filterNot { it.id in staleIds })
        Log.i(TAG, "Removed ${stale.size} stale wake-up check(s) whose ring came and went without being completed")
    }

    /** Cancel every armed OS alarm without changing the stored alarms. */
    fun suspendScheduling() {
        scope.launch {
            ensureLoaded()
            // Stored records are untouched; resumeScheduling re-arms them through reconcileAll.
            _alarms.value.forEach { scheduler.cancel(it.requestCode, it.name) }
        }
    }

    /** Restore scheduling after [suspendScheduling]. */
    fun resumeScheduling() {
        scope.launch {
            ensureLoaded()
            reconcileAll()
        }
    }

    /** Stage index of the last COMMITTED mission solve; 0 = nothing to resume. */
    fun missionProgress(alarmId: String): Int = missionProgress[alarmId] ?: 0

    fun setMissionProgress(alarmId: String, index: Int) {
        // Storing 0 reads back the same as having no entry.
        missionProgress[alarmId] = index
        persistMissionProgress()
    }

    fun clearMissionProgress(alarmId: String) {
        // The map is rewritten only when an entry was actually removed.
        if (missionProgress.remove(alarmId) != null) persistMissionProgress()
    }

    private fun persistMissionProgress() {
        // The copy is taken inside the edit, so the write serializes a fixed map while the live
        // one may keep changing, and the last edit to run stores the newest map.
        scope.launch {
            context.alarmDataStore.edit {
                val snapshot = HashMap(missionProgress)
                it[MISSION_PROGRESS_KEY] = json.encodeToString(snapshot)
            }
        }
    }

    /** Wait for the load, re-arm everything, then call [onDone]. */
    fun reloadAndReconcile(onDone: () -> Unit) {
        scope.launch {
            ensureLoaded()
            reconcileAll()
            onDone()
        }
    }

    companion object {
        private const val TAG = "AlarmStore"

        // A wake-up-check record older than this past its fire time is stale.
        private const val STALE_WAKE_UP_CHECK_MS = 30 * 60 * 1000L

        // Wake-up checks ring this long after they are booked.
        private const val WAKE_UP_CHECK_DELAY_MS = 10 * 60 * 1000L

        /**
         * Null or blank → an empty list; an undecodable blob → null, reported
         * through [onError]; a good blob → its alarms, normalized.
         */
        internal fun decodeAlarms(
            json: Json,
            raw: String?,
            onError: (Throwable) -> Unit = {},
        ): List<Alarm>? = when {
            raw == null -> emptyList()
            raw.isBlank() -> emptyList()
            else -> runCatching {
                // One bad element fails the whole list, which then yields null rather than a
                // partial list.
                json.decodeFromString<List<Alarm>>(raw).map { it.normalized() }
            }.onFailure(onError).getOrNull()
        }

        /**
         * Union of a loaded disk set and alarms present when load completed,
         * with the flow's current copy taking precedence for duplicate IDs.
         */
        internal fun mergeLoadedAlarms(
            disk: List<Alarm>,
            current: List<Alarm>,
        ): List<Alarm> {
            if (current.isEmpty()) return disk
            val currentIds = current.mapTo(HashSet()) { it.id }
            // Early edits come first and disk-only alarms are appended. For example, disk [A, B]
            // and current [B', C] give [B', C, A].
            return current + disk.filterNot { it.id in currentIds }
        }
    }
}
