/*
 * Builds an in-memory demo squad: one squad, six members, several days of wake events spread
 * across member time zones, and reactions keyed by event id. make drives everything, and each
 * event goes through event, which formats timestamps with instant and day keys with dayKey. Times
 * are relative to the current clock, so the data shifts with each call. Squad, member and event
 * ids all come from memberId with one shared prefix, which is what owns checks.
 */
package com.galveno.pushclock.squads

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Local fixture data for the demo mode. Everything is synthesized
 * in-process from a fake UUID namespace ([ID_PREFIX]); nothing here
 * touches a backend.
 */
object SquadDummyData {
    /**
     * The first group of every generated id; owns matches on it.
     */
    private const val ID_PREFIX: String = "5a00d000"

    /**
     * Pads the number to twelve digits, e.g. 101 gives "5a00d000-0000-0000-0000-000000000101".
     * Squad (0), members (1–6), hand-written events (101–206) and history events (1102 and up) use
     * disjoint numbers, so ids never collide.
     */
    private val memberId: (Int) -> String =
        { i -> String.format("$ID_PREFIX-0000-0000-0000-%012d", i) }

    /** Fixed squad id in the fake namespace. */
    val SQUAD_ID: String = memberId(0)

    /**
     * Matches case-insensitively on the prefix alone, so squad and member ids pass as well as
     * event ids.
     */
    fun owns(eventId: String): Boolean = eventId.startsWith(ID_PREFIX, ignoreCase = true)

    // member numbers: 1 Maya (creator), 2 Diego, 3 Priya, 4 Tom,
    // 5 Yuki, 6 Sam.
    private data class MemberFixture(val no: Int, val name: String, val zone: String)

    /**
     * Expiry is seven days after the current clock, printed by Instant.toString as an ISO-8601 UTC
     * instant.
     */
    fun invite(): SquadInvite = SquadInvite(
        code = "SNRSCREW",
        expiresAt = Instant.ofEpochMilli(System.currentTimeMillis() + 7L * DAY_MS).toString(),
        maxUses = 10,
    )

    data class Fixture(
        val squad: Squad,
        val members: List<SquadMember>,
        val events: List<RemoteWakeEvent>,
        val reactions: Map<String, List<WakeReaction>>,
    )

    /**
     * Assembles the full demo fixture. When [viewerId] is given, that user
     * also gets a reaction on one of today's events.
     */
    fun make(viewerId: String?): Fixture {
        // Squad and member dates use this one reading; event times read the clock again inside
        // instant and dayKey.
        val now = System.currentTimeMillis()

        val squad = Squad(
            id = SQUAD_ID,
            name = "Sunrise Crew",
            emoji = "\uD83C\uDF05",
            creatorId = memberId(1),
            createdAt = Instant.ofEpochMilli(now - 30L * DAY_MS).toString(),
        )

        // Members without an explicit zone live in the device's zone.
        val localZone = TimeZone.getDefault().id
        val members = listOf(
            MemberFixture(1, "Maya Chen", localZone),
            MemberFixture(2, "Diego Alvarez", "Europe/Lisbon"),
            MemberFixture(3, "Priya Raman", localZone),
            MemberFixture(4, "Tom Becker", localZone),
            MemberFixture(5, "Yuki Tanaka", "Asia/Tokyo"),
            MemberFixture(6, "Sam Okafor", localZone),
        )

        // The index sets the join date: index 0 joined 30 days ago, the same moment as createdAt,
        // and index 5 joined 25 days ago.
        val squadMembers = members.mapIndexed { index, member ->
            SquadMember(
                squadId = SQUAD_ID,
                userId = memberId(member.no),
                role = if (member.no == 1) "creator" else "member",
                joinedAtMs = now - (30 - index) * DAY_MS,
                displayName = member.name,
                avatarUrl = null,
            )
        }

        val events = mutableListOf<RemoteWakeEvent>()
        // Today.
        events += event(101, 1, zone(members, 1), daysBack = 0, Hm(6, 0), WakeEventResult.WOKE_CLEAN, Hm(6, 2), 0, "pushups", 30)
        // After the alarm come the result, the wake time, the count stored as backupsFired, the
        // mission type and the reps; null reps leave missionMeta null.
        events += event(102, 2, zone(members, 2), daysBack = 0, Hm(6, 45), WakeEventResult.WOKE_CLEAN, Hm(6, 47), 1, "math", null)
        events += event(103, 3, zone(members, 3), daysBack = 0, Hm(6, 30), WakeEventResult.WOKE_LATE, Hm(7, 12), 9, "squats", 20)
        events += event(104, 4, zone(members, 4), daysBack = 0, Hm(6, 15), WakeEventResult.MISSED, null, 50, null, null)
        events += event(105, 5, zone(members, 5), daysBack = 0, Hm(6, 30), WakeEventResult.PENDING, null, 0, null, null)

        // Yesterday.
        events += event(201, 1, zone(members, 1), daysBack = 1, Hm(6, 0), WakeEventResult.WOKE_CLEAN, Hm(6, 1), 0, "jumpingjacks", 25)
        events += event(202, 2, zone(members, 2), daysBack = 1, Hm(6, 45), WakeEventResult.WOKE_LATE, Hm(7, 20), 12, "madebed", null)
        events += event(203, 3, zone(members, 3), daysBack = 1, Hm(6, 30), WakeEventResult.WOKE_CLEAN, Hm(6, 33), 0, "steps", 40)
        events += event(204, 4, zone(members, 4), daysBack = 1, Hm(6, 15), WakeEventResult.WOKE_CLEAN, Hm(6, 18), 2, "memory", null)
        // There is no event 205 because member 5's yesterday event comes from the history loop at
        // daysBack 1. Member 6 has only this event.
        events += event(206, 6, zone(members, 6), daysBack = 1, Hm(7, 0), WakeEventResult.MISSED, null, 50, null, null)

        // Longer history per member so each streak differs.
        for (daysBack in 2 until 14) {
            // The wake minute cycles with daysBack % 7, e.g. daysBack 9 gives 6:02, so member 1
            // woke clean on every day from today back through day 13.
            addHistory(events, members, member = 1, daysBack, alarm = Hm(6, 0), WakeEventResult.WOKE_CLEAN, wokeAt = Hm(6, daysBack % 7))
        }
        for (daysBack in 2 until 6) {
            addHistory(events, members, member = 2, daysBack, alarm = Hm(6, 45), WakeEventResult.WOKE_CLEAN, wokeAt = Hm(6, 48 + daysBack))
        }
        // This MISSED event ends member 2's run, and there are no events for member 2 before day
        // 6.
        addHistory(events, members, member = 2, daysBack = 6, alarm = Hm(6, 45), WakeEventResult.MISSED, wokeAt = null) // streak broken
        for (daysBack in 2 until 4) {
            addHistory(events, members, member = 3, daysBack, alarm = Hm(6, 30), WakeEventResult.WOKE_LATE, wokeAt = Hm(7, 5 + daysBack))
        }
        for (daysBack in 2 until 9) {
            addHistory(events, members, member = 4, daysBack, alarm = Hm(6, 15), WakeEventResult.WOKE_CLEAN, wokeAt = Hm(6, 20))
        }
        // Starts at day 1 because member 5 has no hand-written event for yesterday, and today's
        // event is PENDING.
        for (daysBack in 1 until 3) { // Yuki has only the last two days
            addHistory(events, members, member = 5, daysBack, alarm = Hm(6, 30), WakeEventResult.WOKE_CLEAN, wokeAt = Hm(6, 33))
        }

        // yyyy-MM-dd strings sort lexically in date order, and the sort is stable, so events on
        // the same day keep their insertion order.
        val sortedEvents = events.sortedByDescending { it.localDate }

        // Keys are event ids. Events 101 and 104 always get reactions; 103 gets one only when a
        // viewer is given.
        val reactions = mutableMapOf<String, List<WakeReaction>>()
        reactions[memberId(101)] = listOf(
            WakeReaction(memberId(101), memberId(2), "\uD83D\uDD25"),
            WakeReaction(memberId(101), memberId(3), "\uD83D\uDD25"),
            WakeReaction(memberId(101), memberId(5), "\uD83D\uDC4F"),
        )
        reactions[memberId(104)] = listOf(
            WakeReaction(memberId(104), memberId(1), "\uD83D\uDC80"),
            WakeReaction(memberId(104), memberId(3), "\uD83D\uDE02"),
        )
        if (viewerId != null) {
            reactions[memberId(103)] = listOf(WakeReaction(memberId(103), viewerId, "\uD83D\uDE02"))
        }

        return Fixture(squad, squadMembers, sortedEvents, reactions)
    }

    private data class Hm(val hour: Int, val minute: Int)

    /**
     * first throws if no fixture has that number. TimeZone.getTimeZone falls back to GMT for an
     * unknown id.
     */
    private fun zone(members: List<MemberFixture>, no: Int): TimeZone =
        TimeZone.getTimeZone(members.first { it.no == no }.zone)

    private fun addHistory(
        events: MutableList<RemoteWakeEvent>,
        members: List<MemberFixture>,
        member: Int,
        daysBack: Int,
        alarm: Hm,
        result: WakeEventResult,
        wokeAt: Hm?,
    ) {
        // A MISSED event gets 50 backups, no mission and no reps. Every other result gets 1
        // backup, "pushups" and 25 reps.
        val missed = result == WakeEventResult.MISSED
        events += event(
            eventNo = member * 100 + 1000 + daysBack,
            member = member,
            tz = zone(members, member),
            daysBack = daysBack,
            alarm = alarm,
            result = result,
            wokeAt = wokeAt,
            dismissTapCount = if (missed) 50 else 1,
            attemptedType = if (missed) null else "pushups",
            reps = if (missed) null else 25,
        )
    }

    private fun event(
        eventNo: Int,
        member: Int,
        tz: TimeZone,
        daysBack: Int,
        alarm: Hm,
        result: WakeEventResult,
        wokeAt: Hm?,
        dismissTapCount: Int,
        attemptedType: String?,
        reps: Int?,
    ): RemoteWakeEvent {
        // localDate and both timestamps are computed in the member's zone, so the same daysBack
        // can land on different calendar dates for different members.
        return RemoteWakeEvent(
            id = memberId(eventNo),
            userId = memberId(member),
            localDate = dayKey(daysBack, tz),
            tz = tz.id,
            scheduledAt = instant(alarm, daysBack, tz),
            resolvedAt = wokeAt?.let { instant(it, daysBack, tz) },
            result = result,
            backupsFired = dismissTapCount,
            missionType = attemptedType,
            missionMeta = reps?.let { mapOf("reps" to it) },
            platform = "android",
        )
    }

    private fun instant(hm: Hm, daysBack: Int, tz: TimeZone): String {
        // The calendar is in tz: it moves back daysBack whole days from now, then sets the
        // wall-clock time in that zone. For example, Hm(6, 0) for Asia/Tokyo means 6:00 Tokyo time
        // on that Tokyo date.
        val cal = Calendar.getInstance(tz).apply {
            timeInMillis = System.currentTimeMillis() - daysBack * DAY_MS
            set(Calendar.HOUR_OF_DAY, hm.hour)
            set(Calendar.MINUTE, hm.minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // The output is UTC, so 06:00 in Tokyo (UTC+9) prints as 21:00Z on the previous date.
        return Instant.ofEpochMilli(cal.timeInMillis).toString()
    }

    private fun dayKey(daysBack: Int, tz: TimeZone): String {
        // Locale.US keeps the digits ASCII. Setting timeZone makes the key the member's local
        // date, which can differ from the device's date.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = tz }
        return fmt.format(Date(System.currentTimeMillis() - daysBack * DAY_MS))
    }

    /**
     * 86,400,000 as a Long, so daysBack * DAY_MS is computed in Long arithmetic.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L
}
