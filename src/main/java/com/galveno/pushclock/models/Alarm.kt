/*
 * Serializable alarm model holding the ring time, repeat weekdays and a list of dismissal
 * missions, plus computed scheduling and display values. Flat fields decoded under the serial
 * names dismissMethodId, repGoal and the rest are folded into missions by normalized(). The
 * single-mission getters then read from the first mission. nextFireTimeMillis finds the next ring
 * instant in the device's default calendar, and nextRingDescription turns that instant into a
 * label.
 */
package com.galveno.pushclock.models

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults give an enabled 7:30 alarm on every Weekday with an empty missions list. Each
 * construction without an explicit id draws a fresh random UUID.
 */
@Serializable
data class Alarm(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "Alarm",
    val hour: Int = 7,
    val minute: Int = 30,
    val isEnabled: Boolean = true,
    val repeatDays: Set<Weekday> = Weekday.entries.toSet(),
    val missions: List<MissionConfig> = emptyList(),
    val sound: AlarmSound = AlarmSound.DEFAULT,
    val hapticsEnabled: Boolean = true,
    val requiresMission: Boolean = true,
    val wakeUpCheckEnabled: Boolean = false,
    val isWakeUpCheck: Boolean = false,
    val wakeUpCheckParentId: String? = null,
    val wakeUpCheckFiresAt: Long? = null,
    @SerialName("dismissMethodId") private val legacyDismissMethodId: String? = null,
    @SerialName("repGoal") private val legacyRepGoal: Int? = null,
    @SerialName("selectedObjectIds") private val legacySelectedObjectIds: List<String>? = null,
    @SerialName("quizLanguage") private val legacyQuizLanguage: String? = null,
    @SerialName("mathDifficulty") private val legacyMathDifficulty: String? = null,
    @SerialName("customPhotoPrompt") private val legacyCustomPhotoPrompt: String? = null
) {
    /**
     * String.hashCode depends only on the characters, so the same id yields the same code on every
     * run.
     */
    val requestCode: Int
        get() = id.hashCode()

    val isOneTime: Boolean
        get() = repeatDays.isEmpty()

    /**
     * Turns the flat mission fields into a one-element missions list. An alarm with no missions
     * and no flat fields still gets a mission with dismissMethodId "pushups".
     */
    fun normalized(): Alarm {
        // When missions already exist, the flat fields are ignored even if they hold values, and
        // this instance is returned unchanged.
        if (missions.isNotEmpty()) return this
        // The flat fields are cleared on the copy, so they are not carried along with the new
        // missions list.
        return copy(
            missions = listOf(
                MissionConfig(
                    dismissMethodId = legacyDismissMethodId ?: "pushups",
                    repGoal = legacyRepGoal,
                    selectedObjectIds = legacySelectedObjectIds,
                    quizLanguage = legacyQuizLanguage,
                    mathDifficulty = legacyMathDifficulty,
                    customPhotoPrompt = legacyCustomPhotoPrompt
                )
            ),
            legacyDismissMethodId = null,
            legacyRepGoal = null,
            legacySelectedObjectIds = null,
            legacyQuizLanguage = null,
            legacyMathDifficulty = null,
            legacyCustomPhotoPrompt = null
        )
    }

    /**
     * Falls back to a default MissionConfig when the list is empty, so the getters below never
     * fail on an alarm that has not been normalized.
     */
    val primaryMission: MissionConfig
        get() = missions.firstOrNull() ?: MissionConfig()

    /**
     * This getter and those below it reflect only the first mission. Settings of later missions
     * are not visible through them.
     */
    val dismissMethodId: String
        get() = primaryMission.dismissMethodId

    val repGoal: Int?
        get() = primaryMission.repGoal

    val selectedObjectIds: List<String>?
        get() = primaryMission.selectedObjectIds

    val quizLanguage: String?
        get() = primaryMission.quizLanguage

    val mathDifficulty: String?
        get() = primaryMission.mathDifficulty

    val customPhotoPrompt: String?
        get() = primaryMission.customPhotoPrompt

    val randomPoolIds: List<String>?
        get() = primaryMission.randomPoolIds

    val timeString: String
        get() {
            // Uses the current date with the alarm's hour and minute. Only the time of day matters
            // to the short format used below.
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
            }
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.time)
        }

    /**
     * The named sets are tested before falling back to listing days. An empty set yields "Once".
     */
    val repeatDescription: String
        get() {
            if (repeatDays.isEmpty()) return "Once"
            if (repeatDays == Weekday.entries.toSet()) return "Every day"
            if (repeatDays == weekdayRepeat) return "Weekdays"
            if (repeatDays == weekendRepeat) return "Weekends"
            // For a custom set, the days' shortName values are joined in Weekday.sundayFirst
            // order, whatever order the set holds.
            return Weekday.sundayFirst
                .filter { repeatDays.contains(it) }
                .joinToString(", ") { it.shortName }
        }

    /**
     * True for exactly the four cases where repeatDescription returns a fixed label, so the two
     * must be changed together.
     */
    val hasNamedRepeat: Boolean
        get() =
            repeatDays.isEmpty() ||
                repeatDays == Weekday.entries.toSet() ||
                repeatDays == weekdayRepeat ||
                repeatDays == weekendRepeat

    /**
     * Returns null for disabled alarms. base is the date of fromMillis set to hour:minute:00.000
     * in the default time zone.
     */
    fun nextFireTimeMillis(fromMillis: Long = System.currentTimeMillis()): Long? {
        if (!isEnabled) return null
        val now = Calendar.getInstance().apply { timeInMillis = fromMillis }
        val base = now.clone() as Calendar
        base.set(Calendar.HOUR_OF_DAY, hour)
        base.set(Calendar.MINUTE, minute)
        base.set(Calendar.SECOND, 0)
        base.set(Calendar.MILLISECOND, 0)

        if (repeatDays.isEmpty()) {
            // The comparison is strict, so an alarm at 07:30 checked at exactly 07:30:00.000, or
            // at 08:00, is moved to 07:30 the next day.
            return if (base.timeInMillis > fromMillis) {
                base.timeInMillis
            } else {
                base.add(Calendar.DAY_OF_YEAR, 1)
                base.timeInMillis
            }
        }

        // Eight offsets cover today plus seven days, so a weekday whose time today has already
        // passed is found again a week later. For example, with a Monday-only 07:30 alarm checked
        // on Monday at 08:00, offset 0 is skipped as past, offsets 1 to 6 are not Monday, and
        // offset 7 returns next Monday.
        for (offset in 0..7) {
            val candidate = (base.clone() as Calendar).apply {
                // Adding to DAY_OF_YEAR rolls over month and year ends through Calendar.
                add(Calendar.DAY_OF_YEAR, offset)
            }
            if (candidate.timeInMillis <= fromMillis) continue
            // Candidates whose weekday maps to null are skipped rather than matched.
            val weekday = Weekday.fromCalendar(candidate.get(Calendar.DAY_OF_WEEK))
            if (weekday != null && repeatDays.contains(weekday)) {
                return candidate.timeInMillis
            }
        }
        // Reached only when no candidate in the eight days is both in the future and in
        // repeatDays.
        return null
    }

    /**
     * Returns null whenever nextFireTimeMillis does.
     */
    fun nextRingDescription(fromMillis: Long = System.currentTimeMillis()): String? {
        val millis = nextFireTimeMillis(fromMillis) ?: return null
        val nextCal = Calendar.getInstance().apply { timeInMillis = millis }
        val fromCal = Calendar.getInstance().apply { timeInMillis = fromMillis }
        val tomorrow = (fromCal.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, 1)
        }
        // For example, a daily 07:30 alarm checked on Friday at 22:00 rings Saturday, which
        // matches tomorrow and gives "Tomorrow". Days further out get the full weekday name in the
        // default locale.
        return when {
            isSameDay(nextCal, fromCal) -> "Today"
            isSameDay(nextCal, tomorrow) -> "Tomorrow"
            else -> SimpleDateFormat("EEEE", Locale.getDefault()).format(Date(millis))
        }
    }

    companion object {
        const val WAKE_UP_CHECK_DELAY_MINUTES = 10

        /**
         * This set and weekendRepeat are compared by set equality, so element order does not
         * matter.
         */
        val weekdayRepeat: Set<Weekday> = setOf(
            Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY,
            Weekday.THURSDAY, Weekday.FRIDAY
        )

        val weekendRepeat: Set<Weekday> = setOf(
            Weekday.SATURDAY, Weekday.SUNDAY
        )
    }
}

// True when both calendars fall on the same calendar day.
// Compares year and day-of-year, each in that calendar's own time zone, not instants.
fun isSameDay(first: Calendar, second: Calendar): Boolean =
    first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
        first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
