/*
 * Turns a list of remote wake events into per-member streaks, average wake times, leaderboard
 * order and squad-wide counts. stats is the core; rank and bestStreak call it once per member, and
 * upThisMorning repeats its day test per event. All day matching compares an event's localDate
 * string with a yyyy-MM-dd key built by dayKey, so both must share that format. mergingLocalToday
 * is meant to run first, so today's local record is counted before the events reach the other
 * functions.
 */
package com.galveno.pushclock.squads

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Pure functions that turn raw wake events into the numbers the squad UI shows.
 *
 * The only thing time-related is an explicit nowMs, which keeps streak math deterministic.
 *
 * Streak semantics: a streak counts consecutive local days with a WOKE_* event,
 * counting back from today. A today without any result yet is not a miss — it is
 * skipped and the walk continues from yesterday. A MISSED today, or any earlier day
 * without a WOKE_* event, breaks the streak.
 */
object SquadStats {

    /** Aggregate a single member's stats over the events we've been given. */
    fun stats(userId: String, events: List<RemoteWakeEvent>, nowMs: Long = System.currentTimeMillis()): MemberWakeStats {
        // User ids match case-insensitively here and in every other function, so "Ana" and "ana"
        // are one member.
        val mine = events.filter { it.userId.equals(userId, ignoreCase = true) }
        if (mine.isEmpty()) return MemberWakeStats(userId, 0, null, 0)

        // Use the most recent event's tz as the timezone for day bucketing.
        val tzId = mine.maxByOrNull { it.localDate }?.tz ?: TimeZone.getDefault().id
        // Because localDate is yyyy-MM-dd, the string maximum is also the latest day. An unknown
        // tz id gives GMT from getTimeZone.
        val zone = TimeZone.getTimeZone(tzId)

        val woke = mine.filter { it.result == WakeEventResult.WOKE_CLEAN || it.result == WakeEventResult.WOKE_LATE }
        val wokeDays = woke.map { it.localDate }.toSet()
        // Sets, so several events on one day count once for the streak; woke.size below still
        // counts each event.
        val missedDays = mine.filter { it.result == WakeEventResult.MISSED }.map { it.localDate }.toSet()

        var streak = 0
        // Example: nothing today, woke yesterday and the day before, nothing three days back.
        // Offset 0 continues, offsets 1 and 2 give a streak of 2, and offset 3 breaks.
        for (offset in 0 until MAX_STREAK_WALK) {
            val day = dayKey(nowMs, offsetDays = offset, zone = zone)
            when {
                day in wokeDays -> streak++
                offset == 0 && day in missedDays -> break
                // Today has no result yet: skip it but keep walking.
                offset == 0 -> continue
                else -> break
            }
        }

        val avgMinutes = if (woke.isEmpty()) null else {
            // Events with no resolvedAtMs are skipped, so a member can have wakes but a null
            // average.
            val minutes = woke.mapNotNull { ev ->
                val ms = ev.resolvedAtMs ?: return@mapNotNull null
                // Each event's own tz gives its minute of day, for example 06:30 is 390.
                val cal = Calendar.getInstance(TimeZone.getTimeZone(ev.tz)).apply { timeInMillis = ms }
                cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            }
            // Example: 390 and 420 average to 405.0, which rounds to 405 (06:45).
            if (minutes.isEmpty()) null else (minutes.sum().toDouble() / minutes.size).roundToInt()
        }

        return MemberWakeStats(userId, streak, avgMinutes, woke.size)
    }

    /**
     * STREAK sorts by longest current streak first. WAKE_TIME sorts by earliest average wake time
     * first.
     */
    enum class LeaderboardSort { STREAK, WAKE_TIME }

    /** Rank members. Members with no data sink to the bottom, alphabetically-ish. */
    fun rank(
        members: List<SquadMember>,
        events: List<RemoteWakeEvent>,
        sort: LeaderboardSort,
        nowMs: Long = System.currentTimeMillis(),
    ): List<SquadLeaderboardEntry> =
        members
            .map { SquadLeaderboardEntry(it, stats(it.userId, events, nowMs)) }
            .sortedWith(
                when (sort) {
                    // Longest streak first; ties broken by earliest avg wake, then name.
                    LeaderboardSort.STREAK ->
                        compareByDescending<SquadLeaderboardEntry> { it.stats.streakDays }
                            .thenBy { it.stats.avgWakeMinutes ?: Int.MAX_VALUE }
                            .thenBy { it.member.displayName ?: "" }
                    // Earliest average wake time first; no-data members sink to the bottom.
                    LeaderboardSort.WAKE_TIME ->
                        compareBy<SquadLeaderboardEntry> { it.stats.avgWakeMinutes ?: Int.MAX_VALUE }
                            .thenByDescending { it.stats.streakDays }
                            .thenBy { it.member.displayName ?: "" }
                },
            )

    /** Distinct squadmates who have a clean/late wake logged for *today*, in their tz. */
    fun upThisMorning(members: List<SquadMember>, events: List<RemoteWakeEvent>, nowMs: Long = System.currentTimeMillis()): Int {
        // Lowercased ids on both sides keep this match case-insensitive, like the one in stats.
        val roster = members.map { it.userId.lowercase() }.toSet()
        val up = linkedSetOf<String>()
        for (ev in events) {
            if (ev.userId.lowercase() !in roster) continue
            if (ev.result != WakeEventResult.WOKE_CLEAN && ev.result != WakeEventResult.WOKE_LATE) continue
            // "Today" uses the event's own tz, so squadmates in other zones are checked against
            // their own date.
            val today = dayKey(nowMs, offsetDays = 0, zone = TimeZone.getTimeZone(ev.tz))
            // The set counts a member once, even if they have several WOKE events today.
            if (ev.localDate == today) up.add(ev.userId.lowercase())
        }
        return up.size
    }

    /** Best current streak among members. */
    fun bestStreak(members: List<SquadMember>, events: List<RemoteWakeEvent>, nowMs: Long = System.currentTimeMillis()): Int =
        members.maxOfOrNull { stats(it.userId, events, nowMs).streakDays } ?: 0

    /**
     * Layer the local wake-logs row over remote events for the current user's local day.
     * If remote already has today's event and either it is resolved or the local row is
     * not, we keep remote; otherwise we substitute (or append) the local row.
     */
    fun mergingLocalToday(
        events: List<RemoteWakeEvent>,
        localToday: WakeEventRecord?,
        myUserId: String?,
    ): List<RemoteWakeEvent> {
        // With no local record or no signed-in user, the remote list is returned unchanged.
        if (localToday == null || myUserId == null) return events
        val today = localToday.localDate
        val remoteToday = events.firstOrNull {
            it.userId.equals(myUserId, ignoreCase = true) && it.localDate == today
        }
        // Remote is kept when it is resolved, or when neither record is resolved. The local row
        // wins only when it is resolved and remote is missing or unresolved.
        if (remoteToday != null && (remoteToday.result.isResolved || !localToday.result.isResolved)) {
            return events
        }
        val merged = RemoteWakeEvent(
            id = localToday.id,
            userId = myUserId,
            localDate = localToday.localDate,
            tz = localToday.tz,
            scheduledAt = Instant.ofEpochMilli(localToday.scheduledAtMs).toString(),
            resolvedAt = localToday.resolvedAtMs?.let { Instant.ofEpochMilli(it).toString() },
            result = localToday.result,
            backupsFired = localToday.backupsFired,
            missionType = localToday.missionType,
            missionMeta = localToday.missionMeta,
            platform = "android",
        )
        // Every remote row for this user and day is dropped, so the local one appears once, at the
        // end.
        return events.filterNot { it.userId.equals(myUserId, ignoreCase = true) && it.localDate == today } + merged
    }

    /** Locale-formatted short time label for an avg-wake-minute-of-day. */
    fun wakeTimeText(minutes: Int): String {
        // The calendar starts at midnight today in the default zone, and the minutes are added to
        // it. For example, 405 formats as 6:45 AM in a US locale.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.add(Calendar.MINUTE, minutes)
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.time)
    }

    /**
     * The walk covers offsets 0 to 365, so a streak can never be longer than 366.
     */
    private const val MAX_STREAK_WALK = 366

    private fun dayKey(nowMs: Long, offsetDays: Int, zone: TimeZone): String {
        val cal = Calendar.getInstance(zone).apply { timeInMillis = nowMs }
        // Calendar.add carries across month and year edges, so subtracting one day from January 1
        // gives December 31.
        cal.add(Calendar.DAY_OF_YEAR, -offsetDays)
        // The format's zone is set to match, so the key shows the date in that zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = zone }
        return fmt.format(Date(cal.timeInMillis))
    }
}
