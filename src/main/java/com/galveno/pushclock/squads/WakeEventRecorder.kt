/*
 * Keeps at most one wake-outcome row per local calendar day in a StateFlow list, saves it as JSON
 * in shared preferences, and flags changed rows with needsSync for upload. refreshPending plans
 * pending rows from the alarms' next fire times, recordOutcome resolves today's row, and
 * sweepMissed marks long-overdue pending rows missed and prunes old ones. All three edit a copy
 * through mutate, which holds the instance lock, publishes and persists only when the block
 * reports a change, then calls onMutation after releasing the lock. A sync pass reads
 * unsyncedRecords and returns each uploaded row to markSynced.
 */
package com.galveno.pushclock.squads

import android.content.Context
import android.content.SharedPreferences
import com.galveno.pushclock.models.Alarm
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Local-first outbox of daily wake outcomes for squad sync, persisted in shared preferences.
 */
class WakeEventRecorder(
    context: Context,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    // Loaded once at construction; a missing, blank or undecodable stored string yields an empty
    // list.
    private val _records = MutableStateFlow(loadRecords())
    val records: StateFlow<List<WakeEventRecord>> = _records.asStateFlow()

    // Volatile so a callback assigned on one thread is seen by mutations running on another.
    @Volatile
    var onMutation: () -> Unit = {}

    /**
     * Daily upsert only. Never insert a backfill row for an occurrence that expired before today;
     * the record simply does not exist in the 14-day window.
     */
    fun refreshPending(alarms: List<Alarm>) {
        mutate { records ->
            val timestamp = now()
            // Maps each date key to the alarm with the earliest fire time that day; for example,
            // alarms due at 07:00 and 06:30 on the same date leave only the 06:30 one.
            val next = mutableMapOf<String, Pair<String, Long>>()
            alarms
                .filter { it.isEnabled && !it.isWakeUpCheck }
                .mapNotNull { alarm -> alarm.nextFireTimeMillis(timestamp)?.let { alarm to it } }
                .forEach { (alarm, fireAtWall) ->
                    val date = dateKey(fireAtWall)
                    val old = next[date]
                    if (old == null || fireAtWall < old.second) next[date] = alarm.id to fireAtWall
                }
            var changed = false
            next.forEach { (date, value) ->
                val index = records.indexOfFirst { it.localDate == date }
                if (index >= 0) {
                    val record = records[index]
                    // Resolved days are final, so a later alarm change never rewrites an outcome.
                    // An unchanged alarm and time is skipped so no needless sync is flagged.
                    // A pending day whose fire time has already passed keeps that time.
                    if (record.result.isResolved ||
                        record.scheduledAtMs <= timestamp ||
                        (record.alarmId == value.first && record.scheduledAtMs == value.second)
                    ) {
                        return@forEach
                    }
                    records[index] = record.copy(
                        alarmId = value.first,
                        tz = TimeZone.getDefault().id,
                        scheduledAtMs = value.second,
                        needsSync = true,
                    )
                } else {
                    // A date with no row gets a new row with a random id; every other field not
                    // passed here takes the record's defaults.
                    records += WakeEventRecord(
                        id = UUID.randomUUID().toString(),
                        alarmId = value.first,
                        localDate = date,
                        tz = TimeZone.getDefault().id,
                        scheduledAtMs = value.second,
                    )
                }
                // Reached only after a replace or an insert, because skipped days return early.
                changed = true
            }
            val countBefore = records.size
            // Drops future pending rows whose date no longer has any qualifying alarm, while
            // resolved and past-due rows stay.
            records.removeAll { old ->
                !old.result.isResolved &&
                    old.scheduledAtMs > timestamp &&
                    next[old.localDate] == null
            }
            // A removal alone also counts as a change, so mutate still persists and notifies.
            changed || records.size != countBefore
        }
    }

    fun recordOutcome(originalAlarmId: String, missionType: String, reps: Int?) {
        mutate { records ->
            val timestamp = now()
            val date = dateKey(timestamp)
            val index = records.indexOfFirst { it.localDate == date }
            // A resolved day is final, so a second outcome on the same date changes nothing and
            // reports no change.
            if (index >= 0 && records[index].result.isResolved) return@mutate false
            val scheduledAt = if (index >= 0) records[index].scheduledAtMs else null
            // Counts whole 20-second re-ring intervals since the scheduled time, capped at 50, or
            // 0 when there is no row or the outcome comes before the fire time; for example, fire
            // at 07:00:00 and outcome at 07:01:05 gives 65000 / 20000 = 3.
            val backups = scheduledAt
                ?.takeIf { timestamp >= it }
                ?.let { ((timestamp - it) / RERING_INTERVAL_MS).toInt().coerceAtMost(RERING_COUNT) }
                ?: 0
            // Up to 2 backups is clean, so the 3 in the example above becomes WOKE_LATE.
            val result = if (backups <= CLEAN_BACKUP_LIMIT) {
                WakeEventResult.WOKE_CLEAN
            } else {
                WakeEventResult.WOKE_LATE
            }
            // A null, zero or negative reps value leaves missionMeta null.
            val extras = reps?.takeIf { it > 0 }?.let { mapOf("reps" to it) }
            if (index >= 0) {
                records[index] = records[index].copy(
                    alarmId = originalAlarmId,
                    resolvedAtMs = timestamp,
                    result = result,
                    backupsFired = backups,
                    missionType = missionType,
                    missionMeta = extras,
                    needsSync = true,
                )
            } else {
                // With no row for today the scheduled time is set to now, so backups was 0 and the
                // result is WOKE_CLEAN.
                records += WakeEventRecord(
                    id = UUID.randomUUID().toString(),
                    alarmId = originalAlarmId,
                    localDate = date,
                    tz = TimeZone.getDefault().id,
                    scheduledAtMs = timestamp,
                    resolvedAtMs = timestamp,
                    result = result,
                    backupsFired = backups,
                    missionType = missionType,
                    missionMeta = extras,
                )
            }
            SquadLog.event(
                "outcome recorded, day=$date result=${result.rawValue} " +
                    "backupsFired=$backups mission=$missionType",
            )
            true
        }
    }

    fun sweepMissed() {
        mutate { records ->
            val timestamp = now()
            var changed = false
            records.indices.forEach { index ->
                val record = records[index]
                // Pending rows more than 1,300,000 ms past their fire time become MISSED with
                // backupsFired set to the full re-ring count.
                if (!record.result.isResolved && timestamp - record.scheduledAtMs > MISSED_THRESHOLD_MS) {
                    records[index] = record.copy(
                        result = WakeEventResult.MISSED,
                        backupsFired = RERING_COUNT,
                        needsSync = true,
                    )
                    SquadLog.event(
                        "missed swept, day=${record.localDate} " +
                            "(pending ${(timestamp - record.scheduledAtMs) / 1000L}s past fire)",
                    )
                    changed = true
                }
            }
            // Rows scheduled more than 14 days before now are removed whatever their state, synced
            // or not.
            val retentionCutoff = timestamp - RETENTION_DAYS * DAY_MS
            val countBefore = records.size
            records.removeAll { it.scheduledAtMs < retentionCutoff }
            changed || records.size != countBefore
        }
    }

    // Reads the current snapshot without taking the lock.
    fun todayRecord(): WakeEventRecord? {
        val date = dateKey(now())
        return _records.value.firstOrNull { it.localDate == date }
    }

    // Only today's and yesterday's flagged rows are offered; older rows keep needsSync but are not
    // returned.
    fun unsyncedRecords(): List<WakeEventRecord> {
        val today = dateKey(now())
        val yesterday = dateKey(now() - DAY_MS)
        return _records.value.filter {
            it.needsSync && (it.localDate == today || it.localDate == yesterday)
        }
    }

    fun markSynced(synced: WakeEventRecord) {
        synchronized(this) {
            val records = _records.value.toMutableList()
            val index = records.indexOfFirst { it.id == synced.id }
            // The row was already pruned, so there is nothing to clear.
            if (index < 0) return
            // Only the exact outbox revision that was just uploaded may clear the flag.
            // A mutation racing with the upload keeps needsSync=true for another pass.
            if (records[index].copy(needsSync = synced.needsSync) != synced) return
            records[index] = records[index].copy(needsSync = false)
            _records.value = records
            // Persists the cleared flag but does not call onMutation.
            persist()
        }
    }

    // The block edits a mutable copy and returns whether anything changed; nothing is published or
    // saved when it returns false.
    private inline fun mutate(block: (MutableList<WakeEventRecord>) -> Boolean) {
        val mutated = synchronized(this) {
            val records = _records.value.toMutableList()
            val changed = block(records)
            if (changed) {
                _records.value = records
                persist()
            }
            changed
        }
        // Runs after the synchronized block has ended, so the callback does not execute while
        // holding the lock.
        if (mutated) onMutation()
    }

    private fun loadRecords(): List<WakeEventRecord> =
        prefs.getString(STORAGE_KEY, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { raw -> runCatching { json.decodeFromString<List<WakeEventRecord>>(raw) }.getOrNull() }
            ?: emptyList()

    // apply() updates the in-memory preferences at once and writes to disk in the background.
    private fun persist() {
        prefs.edit()
            .putString(STORAGE_KEY, json.encodeToString(_records.value))
            .apply()
    }

    companion object {
        const val MISSED_THRESHOLD_MS = 1_300_000L
        const val RERING_COUNT = 50
        const val RERING_INTERVAL_MS = 20 * 1000L
        const val CLEAN_BACKUP_LIMIT = 2
        const val RETENTION_DAYS = 14
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val PREFS_NAME = "wake_events"
        private const val STORAGE_KEY = "wake_event_outbox"

        /**
         * Formats in the device's default time zone, so the same instant can map to a different
         * key after a zone change.
         */
        fun dateKey(epochMillis: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochMillis))

        /**
         * Subtracts daysBack whole 24-hour periods from nowMs and formats in tz; for example,
         * daysBack 1 gives the date one day earlier in that zone.
         */
        fun dateKey(daysBack: Int, tz: TimeZone, nowMs: Long = System.currentTimeMillis()): String {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            format.timeZone = tz
            return format.format(Date(nowMs - daysBack * DAY_MS))
        }
    }
}
