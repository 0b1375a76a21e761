package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import com.galveno.pushclock.analytics.AnalyticsEvent
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.backend.backup.BackupCompletionsDto
import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.models.Weekday
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal val Context.completionDataStore: DataStore<Preferences> by preferencesDataStore(name = "completions")
/**
 * Each key below holds a whole collection encoded as one JSON string.
 */
internal val COMPLETIONS_KEY = stringPreferencesKey("completions_json")
internal val DISMISS_METHODS_KEY = stringPreferencesKey("dismiss_methods_json")
internal val RESPONSE_TIMES_KEY = stringPreferencesKey("response_times_json")
/**
 * The install time is stored as text, so readers must parse it to seconds.
 */
internal val INSTALL_DATE_KEY = stringPreferencesKey("app_install_epoch_seconds")
internal val FIRST_WAKEUP_TRACKED_KEY = booleanPreferencesKey("first_wakeup_tracked")

/**
 * Single source of truth for wake completions and streak state. Completions
 * are exposed as a StateFlow.
 */
class CompletionStore(
    private val context: Context,
    private val onAchievementUnlocked: (Achievement) -> Unit = {},
) {
    // SupervisorJob keeps one failed launch (e.g. a DataStore write error) from cancelling the
    // scope and every later recordCompletion.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    /** Hook invoked after each recorded completion. */
    @Volatile
    var onCompletionRecorded: () -> Unit = {}

    /** Map of "yyyy-MM-dd" -> epoch seconds (UTC) of completion. */
    private val _completions = MutableStateFlow<Map<String, Double>>(emptyMap())
    val completions: StateFlow<Map<String, Double>> = _completions.asStateFlow()

    private var dismissMethods: Map<String, String> = emptyMap()
    private var responseTimes: Map<String, Double> = emptyMap()

    /** Per-day response time in seconds. Only days with a measured gap are present. */
    val responseSecondsByDay: Map<String, Double> get() = responseTimes

    // install date in epoch seconds, persisted under its own key
    @Volatile
    private var installEpochSeconds: Double = nowEpochSeconds()

    // The initial load, kept so recordCompletion can wait for it instead of writing over the saved
    // history with a still-empty map.
    private val loadJob = scope.launch {
        val prefs = context.completionDataStore.data.first()
        _completions.value = decodeMapOrEmpty(prefs[COMPLETIONS_KEY])
        responseTimes = decodeMapOrEmpty(prefs[RESPONSE_TIMES_KEY])
        dismissMethods = prefs[DISMISS_METHODS_KEY]
            ?.let { runCatching { json.decodeFromString<Map<String, String>>(it) }.getOrNull() }
            ?: emptyMap()
        // On the first run nothing is stored, so the current time becomes the install date and
        // is written back. Later launches keep that first value.
        val stored = prefs[INSTALL_DATE_KEY]?.toDoubleOrNull()
        if (stored != null) {
            installEpochSeconds = stored
        } else {
            installEpochSeconds = nowEpochSeconds()
            context.completionDataStore.edit { it[INSTALL_DATE_KEY] = installEpochSeconds.toString() }
        }
    }

    // A missing, blank or malformed stored value becomes an empty map instead of throwing inside
    // the load coroutine.
    private fun decodeMapOrEmpty(encoded: String?): Map<String, Double> =
        encoded?.takeIf { it.isNotBlank() }
            ?.let { runCatching { json.decodeFromString<Map<String, Double>>(it) }.getOrNull() }
            ?: emptyMap()

    /**
     * Records a completed wake-up for today (idempotent — a second completion
     * the same day is ignored). [reps] is only used for the
     * `first_successful_wakeup` analytics event. Defaults to 0.
     */
    fun recordCompletion(methodId: String, responseSeconds: Double? = null, reps: Int = 0) {
        scope.launch {
            mutex.withLock {
                awaitLoaded()
                val key = dateKey(Date())
                // Keeps one completion per local calendar day. A second call on the same day changes
                // nothing and fires no hooks.
                if (_completions.value.containsKey(key)) return@launch
                // This must be read before the new day is added. The streak cache key includes the
                // completion count, so the later currentStreak() call recomputes.
                val streakBefore = currentStreak()
                val updatedCompletions = _completions.value + (key to nowEpochSeconds())
                val updatedMethods = dismissMethods + (key to methodId)
                val updatedResponses =
                    if (responseSeconds != null) responseTimes + (key to responseSeconds) else responseTimes
                _completions.value = updatedCompletions
                dismissMethods = updatedMethods
                responseTimes = updatedResponses
                val streakAfter = currentStreak()
                if (streakAfter > streakBefore) {
                    // Picks the highest requirement in (streakBefore, streakAfter]. For example,
                    // before 6 and after 7 unlocks a requirement of 7. If one step crosses several
                    // requirements, only the highest is reported.
                    Achievement.all
                        .filter { it.streakRequirement?.let { req -> streakBefore + 1 <= req && req <= streakAfter } == true }
                        .maxByOrNull { it.streakRequirement ?: 0 }
                        ?.let { onAchievementUnlocked(it) }
                }
                // Only the first-ever completion sets the tracked flag and fires
                // the first-wake analytics.
                var isFirst = false
                context.completionDataStore.edit { prefs ->
                    prefs[COMPLETIONS_KEY] = json.encodeToString(updatedCompletions)
                    prefs[DISMISS_METHODS_KEY] = json.encodeToString(updatedMethods)
                    prefs[RESPONSE_TIMES_KEY] = json.encodeToString(updatedResponses)
                    // The flag is read and set inside the same edit transaction, so it is set only
                    // once even across restarts.
                    if (prefs[FIRST_WAKEUP_TRACKED_KEY] != true) {
                        prefs[FIRST_WAKEUP_TRACKED_KEY] = true
                        isFirst = true
                    }
                }
                // Analytics run only after the edit has committed, so a failed write sends no
                // first-wake event.
                if (isFirst) {
                    AnalyticsService.shared.queueUserPropertyOnce(
                        mapOf(
                            "has_completed_first_wakeup" to "true",
                            "first_wakeup_completed_date" to Instant.now().toString(),
                        ),
                    )
                    AnalyticsService.shared.track(
                        AnalyticsEvent.FIRST_SUCCESSFUL_WAKEUP,
                        mapOf(
                            "reps_completed" to reps,
                            "dismissal_method" to methodId,
                            "response_time_seconds" to (responseSeconds ?: 0.0),
                        ),
                    )
                    AnalyticsService.shared.flush()
                }
                onCompletionRecorded()
            }
        }
    }

    // --- Backup integration ---

    /** Current local completion state, shaped like the shared backup payload. */
    internal suspend fun exportSnapshot(): BackupCompletionsDto {
        // Without this, a snapshot taken before the init load finishes could export empty maps.
        awaitLoaded()
        return BackupCompletionsDto(
            completions = _completions.value,
            responseTimes = responseTimes,
            dismissMethods = dismissMethods,
            installDate = installEpochSeconds,
        )
    }

    /**
     * Merges a backup snapshot's completions into this store. Existing local days
     * win. Returns how many days were added.
     */
    internal suspend fun mergeSnapshot(snapshot: BackupCompletionsDto): Int {
        mutex.withLock {
            awaitLoaded()
            val before = _completions.value
            // On duplicate keys the right-hand map wins, so local days override backup days. Example:
            // local {A, B} and backup {B, C} merge to {A, B, C}, so added = 3 - 2 = 1.
            val merged = snapshot.completions + before
            val added = merged.size - before.size
            val mergedResponses = snapshot.responseTimes + responseTimes
            val mergedMethods = snapshot.dismissMethods + dismissMethods
            // Keeps the earlier of the two install dates. min() cannot fail because
            // installEpochSeconds is never null.
            val mergedInstall = listOfNotNull(snapshot.installDate, installEpochSeconds).min()
            _completions.value = merged
            responseTimes = mergedResponses
            dismissMethods = mergedMethods
            installEpochSeconds = mergedInstall
            context.completionDataStore.edit { prefs ->
                prefs[COMPLETIONS_KEY] = json.encodeToString(merged)
                prefs[DISMISS_METHODS_KEY] = json.encodeToString(mergedMethods)
                prefs[RESPONSE_TIMES_KEY] = json.encodeToString(mergedResponses)
                prefs[INSTALL_DATE_KEY] = mergedInstall.toString()
            }
            return added
        }
    }

    internal suspend fun awaitLoaded() {
        // The first load fills every field. Reading storage again after it could only lay a stale
        // read over a completion or merge made in between, so storage is read here only when that
        // load failed.
        loadJob.join()
        if (!loadJob.isCancelled) return
        val prefs = context.completionDataStore.data.first()
        // Only empty fields are filled from storage, so values already held in memory are not
        // replaced. The install date below is always taken from storage when stored.
        if (_completions.value.isEmpty()) _completions.value = decodeMapOrEmpty(prefs[COMPLETIONS_KEY])
        if (responseTimes.isEmpty()) responseTimes = decodeMapOrEmpty(prefs[RESPONSE_TIMES_KEY])
        if (dismissMethods.isEmpty()) {
            dismissMethods = prefs[DISMISS_METHODS_KEY]
                ?.let { runCatching { json.decodeFromString<Map<String, String>>(it) }.getOrNull() }
                ?: emptyMap()
        }
        prefs[INSTALL_DATE_KEY]?.toDoubleOrNull()?.let { installEpochSeconds = it }
    }

    fun totalWakes(): Int = _completions.value.size

    /** Average wake-up time-of-day in seconds since midnight, or null if
        there are no completions yet. */
    fun averageWakeTimeSecondsOfDay(): Double? {
        val times = _completions.value.values.map { epochSec ->
            val cal = Calendar.getInstance().apply { time = Date((epochSec * 1000).toLong()) }
            cal[Calendar.HOUR_OF_DAY] * 3600 + cal[Calendar.MINUTE] * 60 + cal[Calendar.SECOND]
        }
        return if (times.isEmpty()) null else times.average()
    }

    /** Average response time across days where a measured gap exists, or
        null if none yet. */
    fun averageResponseSeconds(): Double? {
        val values = responseTimes.values
        return if (values.isEmpty()) null else values.average()
    }

    fun longestStreak(): Int = streakScan().longest

    fun installDate(): Date = Date((installEpochSeconds * 1000).toLong())

    /** Most-recent-first list of completion entries. */
    fun history(): List<CompletionEntry> = _completions.value.entries
        .map { (day, epoch) -> CompletionEntry(day, epoch, dismissMethods[day] ?: "pushups") }
        .sortedByDescending { it.dateKey }

    // --- Status ---

    /** Status of the given day; a missed day covered by an auto-freeze reads as FROZEN. */
    fun status(date: Date): DayStatus {
        val raw = rawStatus(date)
        // Only MISSED can become FROZEN. Completed and pending days are returned unchanged.
        if (raw != DayStatus.MISSED) return raw
        return if (isFrozen(date)) DayStatus.FROZEN else DayStatus.MISSED
    }

    private fun rawStatus(date: Date): DayStatus {
        val todayStart = startOfDay(Date())
        val dayStart = startOfDay(date)
        val installStart = startOfDay(Date((installEpochSeconds * 1000).toLong()))
        return when {
            // Order matters. The completion check comes before the today and install-day checks,
            // so a completed today or install day reads COMPLETED. Left incomplete, those days
            // read PENDING rather than MISSED.
            dayStart.after(todayStart) -> DayStatus.PENDING
            dayStart.before(installStart) -> DayStatus.PENDING
            _completions.value.containsKey(dateKey(date)) -> DayStatus.COMPLETED
            dayStart == todayStart -> DayStatus.PENDING
            dayStart == installStart -> DayStatus.PENDING
            else -> DayStatus.MISSED
        }
    }

    // --- Streak freeze. Auto-freeze: a missed day is covered automatically
    // (up to weeklyFreezeAllowance per Sunday-start week) only while an active
    // streak exists; otherwise a miss resets the streak. ---

    /** Result of one streak pass: auto-frozen day keys, current and longest streak. */
    private data class StreakScan(val frozenKeys: Set<String>, val current: Int, val longest: Int)

    @Volatile
    private var cachedScan: Pair<String, StreakScan>? = null

    /** One pass from install day to today, cached by (today, completion
        count, install date). */
    private fun streakScan(): StreakScan {
        // The cache is invalidated when the day rolls over, when a completion is added, or when
        // the install date changes.
        val key = "${dateKey(Date())}|${_completions.value.size}|$installEpochSeconds"
        cachedScan?.let { (k, scan) -> if (k == key) return scan }
        val today = startOfDay(Date())
        val cursor = Calendar.getInstance().apply {
            time = startOfDay(Date((installEpochSeconds * 1000).toLong()))
        }
        val frozen = mutableSetOf<String>()
        var current = 0
        var longest = 0
        var weekKey = ""
        var usedThisWeek = 0
        // The loop includes today. Today is COMPLETED or PENDING, never MISSED.
        while (!cursor.time.after(today)) {
            val thisWeek = weekId(cursor.time)
            // usedThisWeek resets at each Sunday-start week, so the allowance applies per calendar
            // week.
            if (thisWeek != weekKey) {
                weekKey = thisWeek
                usedThisWeek = 0
            }
            when (rawStatus(cursor.time)) {
                DayStatus.COMPLETED -> {
                    current += 1
                    if (current > longest) longest = current
                }
                DayStatus.MISSED -> {
                    // A miss is frozen only while a streak is running and the week has allowance
                    // left. A frozen day keeps current unchanged but does not add to it. Example:
                    // two completions and then a miss leaves current at 2.
                    if (current > 0 && usedThisWeek < weeklyFreezeAllowance) {
                        usedThisWeek += 1
                        frozen.add(dateKey(cursor.time))
                    } else {
                        current = 0
                    }
                }
                // rawStatus never returns FROZEN. This branch exists only to make the when
                // exhaustive.
                DayStatus.FROZEN, DayStatus.PENDING -> Unit
            }
            cursor.add(Calendar.DAY_OF_YEAR, 1)
        }
        val scan = StreakScan(frozen, current, longest)
        cachedScan = key to scan
        return scan
    }

    /** Freezes spent in the current Sunday-to-Saturday week. */
    fun freezesUsedThisWeek(): Int {
        val scan = streakScan()
        val weekStart = Calendar.getInstance().apply { time = sundayOfCurrentWeek() }
        var used = 0
        repeat(7) {
            if (scan.frozenKeys.contains(dateKey(weekStart.time))) used++
            weekStart.add(Calendar.DAY_OF_YEAR, 1)
        }
        return used
    }

    // Clamped so the count never goes below zero.
    fun freezesRemainingThisWeek(): Int =
        (weeklyFreezeAllowance - freezesUsedThisWeek()).coerceAtLeast(0)

    fun isFrozen(date: Date): Boolean = streakScan().frozenKeys.contains(dateKey(date))

    fun currentStreak(): Int = streakScan().current

    private fun sundayOfCurrentWeek(): Date {
        val cal = Calendar.getInstance().apply {
            time = startOfDay(Date())
            // Calendar numbers Sunday as 1, so Saturday (7) steps back 6 days.
            val daysBackToSunday = get(Calendar.DAY_OF_WEEK) - 1   // Sunday == 1
            add(Calendar.DAY_OF_YEAR, -daysBackToSunday)
        }
        return cal.time
    }

    private fun weekId(date: Date): String {
        val cal = Calendar.getInstance().apply {
            time = startOfDay(date)
            val daysBackToSunday = get(Calendar.DAY_OF_WEEK) - 1
            add(Calendar.DAY_OF_YEAR, -daysBackToSunday)
        }
        return dateKey(cal.time)
    }

    /** Current Sunday-to-Saturday week, status keyed by weekday. */
    fun weekStatuses(): Map<Weekday, DayStatus> {
        val cal = Calendar.getInstance()
        val daysBackToSunday = cal.get(Calendar.DAY_OF_WEEK) - 1   // Sunday == 1
        cal.time = startOfDay(Date())
        cal.add(Calendar.DAY_OF_YEAR, -daysBackToSunday)
        val out = mutableMapOf<Weekday, DayStatus>()
        repeat(7) {
            // Days that fromCalendar does not map are left out of the result.
            Weekday.fromCalendar(cal[Calendar.DAY_OF_WEEK])?.let { out[it] = status(cal.time) }
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return out
    }

    private fun startOfDay(date: Date): Date =
        Calendar.getInstance().apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

    // Locale.US keeps ASCII digits in the keys. The formatter uses the default time zone, so keys
    // follow the local calendar day. A new formatter per call: SimpleDateFormat is not thread-safe
    // and keys are made on the main thread and on IO at once.
    private fun dateKey(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    companion object {
        /** Missed days that can be auto-frozen per week. */
        const val weeklyFreezeAllowance = 2

        private fun nowEpochSeconds(): Double = System.currentTimeMillis() / 1000.0
    }
}
