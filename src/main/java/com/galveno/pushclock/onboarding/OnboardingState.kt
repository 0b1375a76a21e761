/*
 * Holds the answers for a step-by-step onboarding flow and moves a cursor through a fixed list of
 * steps. The screens call selectOption and edit the public fields while a step is shown. When the
 * user moves forward, advance copies that step's input into the shared fields, saves it to
 * AppPrefs in coroutines on the given scope, and queues analytics user properties. goBack re-seeds
 * the step it returns to, or calls onExit from the first step. saver turns the fields into a
 * positional list and rebuilds them, so the save and restore indices must stay in step with each
 * other.
 */
package com.galveno.pushclock.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.MathDifficulty
import com.galveno.pushclock.models.QuizLanguage
import com.galveno.pushclock.models.Weekday
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saveable state for the welcome/onboarding flow. Owns the step cursor, current step, and the answers the screens
 * collect. Persisted via [saver] so it survives configuration changes.
 */
class OnboardingState(
    val steps: List<OnboardingStep>,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    private val onExit: () -> Unit,
    startIndex: Int = 0,
) {
    /**
     * The steps list must not be empty, because coerceIn(0, -1) throws; a restored or passed index
     * past the end is clamped to the last step.
     */
    var currentIndex by mutableIntStateOf(startIndex.coerceIn(0, steps.lastIndex))
        private set

    /**
     * Maps a step id to the option chosen on it; choosing again on the same step overwrites the
     * earlier answer.
     */
    val answers = mutableStateMapOf<String, String>()

    /**
     * Every TimePicker step edits this one picker pair; advance commits it into the usual or goal
     * pair below, and the seeding code reloads it when a picker step is entered.
     */
    var pickerHour by mutableIntStateOf(11)
    var pickerMinute by mutableIntStateOf(0)
    var usualHour by mutableIntStateOf(7)
    var usualMinute by mutableIntStateOf(0)
    var goalHour by mutableIntStateOf(7)
    var goalMinute by mutableIntStateOf(0)

    var repeatDays by mutableStateOf(
        setOf(Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY)
    )
    var methodId by mutableStateOf("pushups")
    /**
     * -1 stands for "no rep goal", the same value advance saves for methods that do not require
     * one.
     */
    var repGoal by mutableIntStateOf(if (DismissMethods.byId("pushups").requiresRepGoal) 10 else -1)
    var objectIds by mutableStateOf<List<String>?>(null)
    var quizLanguage by mutableStateOf(QuizLanguage.DEFAULT.rawValue)
    var mathDifficulty by mutableStateOf(MathDifficulty.DEFAULT.rawValue)
    var randomPoolIds by mutableStateOf<List<String>?>(null)
    var sound by mutableStateOf(AlarmSound.ONBOARDING_DEFAULT)
    var referralCode by mutableStateOf("")
    var hasSignature by mutableStateOf(false)

    val currentStep: OnboardingStep get() = steps[currentIndex]
    /**
     * For example, index 0 of 10 steps gives 0.1, and the last step gives 1.0.
     */
    val progress: Float get() = (currentIndex + 1f) / steps.size
    val selectedOption: String? get() = answers[currentStep.id]

    /**
     * Question, DayPicker and Commitment steps hold the user back until they have an answer, at
     * least one day, or a signature; every other step can always continue.
     */
    val canContinue: Boolean
        get() = when (val s = currentStep) {
            is OnboardingStep.Question -> selectedOption != null
            is OnboardingStep.DayPicker -> repeatDays.isNotEmpty()
            is OnboardingStep.Commitment -> hasSignature
            else -> true
        }

    /**
     * Usual 7:30 and goal 6:45 give 450 - 405 = 45 minutes; a goal equal to or later than the
     * usual time falls back to 15.
     */
    val dailyMinutesLost: Int
        get() {
            val diff = (usualHour * 60 + usualMinute) - (goalHour * 60 + goalMinute)
            return if (diff > 0) diff else 15
        }

    fun selectOption(option: String) {
        answers[currentStep.id] = option
        // The mission sound answer is reported as a yes/no flag from advance() instead of the raw option.
        if (currentStep.id == "mission_sound") return
        // Other options are queued as user properties under the step id as soon as they are
        // chosen, not when the user continues.
        AnalyticsService.shared.queueUserProperties(mapOf(currentStep.id to option))
    }

    /** Substitute the [goal_time] placeholder in [text]. */
    fun interpolate(text: String?): String? {
        // Null and text without the placeholder are returned unchanged.
        if (text == null || !text.contains("[goal_time]")) return text
        return text.replace("[goal_time]", formatTime(goalHour, goalMinute))
    }

    fun goBack() {
        // Going back from the first step leaves the flow instead of moving the index below zero.
        if (currentIndex == 0) {
            onExit()
            return
        }
        currentIndex -= 1
        seedForCurrentStep()
    }

    /** Re-seed step-local inputs so a back-navigation shows the answers the user collected on that step. */
    private fun seedForCurrentStep() {
        // The usual-wake-up picker is reloaded from the usual pair; any other TimePicker,
        // including first_alarm, is reloaded from the goal pair.
        when (val s = currentStep) {
            is OnboardingStep.TimePicker -> if (s.id == "usual_wake_up_time") {
                pickerHour = usualHour
                pickerMinute = usualMinute
            } else {
                pickerHour = goalHour
                pickerMinute = goalMinute
            }

            is OnboardingStep.Commitment -> hasSignature = false // forces the user to "sign" again on re-entry
            else -> Unit
        }
    }

    /** Collect the current step's input, then move forward. */
    fun advance() {
        // Saves inside scope.launch do not finish before advance returns; the in-memory fields are
        // updated right away, so later steps read the new values.
        when (val s = currentStep) {
            is OnboardingStep.TimePicker -> if (s.id == "usual_wake_up_time") {
                usualHour = pickerHour
                usualMinute = pickerMinute
                scope.launch { prefs.setUsualTime(usualHour, usualMinute) }
                // Seeds the picker with the goal time for the next TimePicker.
                pickerHour = goalHour
                pickerMinute = goalMinute
            } else {
                // Any TimePicker whose id is not usual_wake_up_time, first_alarm included, commits
                // into the goal pair.
                goalHour = pickerHour
                goalMinute = pickerMinute
                scope.launch { prefs.setGoalTime(goalHour, goalMinute) }
            }

            is OnboardingStep.DayPicker -> {
                // Days are saved as sorted calendarValue numbers, e.g. values 6, 2 and 4 become
                // "2,4,6".
                val csv = repeatDays.map { it.calendarValue }.sorted().joinToString(",")
                scope.launch { prefs.setAlarmRepeatDays(csv) }
            }

            is OnboardingStep.MethodsShowcase -> {
                val selectedMethod = DismissMethods.byId(methodId)
                // A pool is kept only when the method supports one and the user picked some but
                // not every candidate. With 3 candidates, picking all 3 is saved as "" just like
                // picking none.
                val selectedPool = randomPoolIds.takeIf {
                    selectedMethod.supportsRandomPool &&
                        !it.isNullOrEmpty() &&
                        it.size < DismissMethods.randomPoolCandidateIds.size
                }
                // Persist the first alarm's selected method config before the user reaches the first-alarm screen.
                scope.launch {
                    // Options the chosen method does not use are saved as -1 or "", so values left
                    // over from browsing other methods do not carry over.
                    prefs.setFirstAlarmMethodConfig(
                        methodId = methodId,
                        repGoal = if (selectedMethod.requiresRepGoal) repGoal else -1,
                        objectIds = if (selectedMethod.supportsObjectSelection) {
                            objectIds.orEmpty().joinToString(",")
                        } else {
                            ""
                        },
                        quizLanguage = if (selectedMethod.supportsLanguageSelection) quizLanguage else "",
                        mathDifficulty = if (selectedMethod.supportsMathDifficultySelection) mathDifficulty else "",
                        randomPoolIds = selectedPool.orEmpty().joinToString(","),
                    )
                    if (selectedMethod.supportsObjectSelection) {
                        prefs.setMethodObjectIds(methodId, objectIds)
                    }
                }
                AnalyticsService.shared.queueUserProperties(mapOf(s.id to methodId))
            }

            is OnboardingStep.SoundPicker -> {
                scope.launch { prefs.setFirstAlarmSound(sound.rawValue) }
                AnalyticsService.shared.queueUserProperties(mapOf(s.id to sound.rawValue))
            }

            is OnboardingStep.Question -> if (s.id == "mission_sound") {
                // Choosing the first option means keep the alarm sound; any other option or no
                // answer saves false.
                val keepAlarmSound = answers[s.id] == s.options.first()
                scope.launch { prefs.setMissionAlarmSoundEnabled(keepAlarmSound) }
                AnalyticsService.shared.queueUserProperties(mapOf(s.id to keepAlarmSound.toString()))
            }

            is OnboardingStep.Referral -> {
                // " ab12 " is saved as "AB12"; a blank code saves nothing and queues no property.
                val code = referralCode.trim().uppercase()
                if (code.isNotEmpty()) {
                    scope.launch { prefs.setReferralCode(code) }
                    AnalyticsService.shared.queueUserProperties(mapOf("referral_code" to code))
                }
            }

            else -> Unit
        }

        // On the last step the index stays put, so calling advance again re-collects that step
        // without moving.
        if (currentIndex < steps.lastIndex) {
            currentIndex += 1
            // Seed the picker with the new step's defaults (the wake-up picker starts at the goal the user chose).
            val next = currentStep
            // Entering first_alarm starts its picker at the goal time, overwriting whatever the
            // picker held.
            if (next is OnboardingStep.TimePicker && next.id == "first_alarm") {
                pickerHour = goalHour
                pickerMinute = goalMinute
            }
        }
    }

    companion object {
        /**
         * Values are restored by their place in the list, so each save entry and its restore index
         * must change together. Plain HashMap and ArrayList copies are stored instead of the live
         * state map and Set. hasSignature is not saved, so a restored state starts unsigned.
         */
        fun saver(steps: List<OnboardingStep>, prefs: AppPrefs, scope: CoroutineScope, onExit: () -> Unit) =
            listSaver<OnboardingState, Any>(
                save = { s ->
                    listOf(
                        s.currentIndex,
                        HashMap(s.answers),
                        s.pickerHour,
                        s.pickerMinute,
                        s.usualHour,
                        s.usualMinute,
                        s.goalHour,
                        s.goalMinute,
                        ArrayList(s.repeatDays.map { it.calendarValue }),
                        s.methodId,
                        s.repGoal,
                        s.objectIds != null,
                        ArrayList(s.objectIds.orEmpty()),
                        s.quizLanguage,
                        s.mathDifficulty,
                        s.sound.rawValue,
                        s.referralCode,
                        s.randomPoolIds != null,
                        ArrayList(s.randomPoolIds.orEmpty()),
                    )
                },
                restore = { v ->
                    OnboardingState(steps, prefs, scope, onExit, startIndex = v[0] as Int).apply {
                        // The Boolean at 11 and 17 lets a null list be told apart from an empty
                        // one, since a null cannot be stored in the list.
                        @Suppress("UNCHECKED_CAST")
                        answers.putAll(v[1] as HashMap<String, String>)
                        pickerHour = v[2] as Int
                        pickerMinute = v[3] as Int
                        usualHour = v[4] as Int
                        usualMinute = v[5] as Int
                        goalHour = v[6] as Int
                        goalMinute = v[7] as Int
                        // Calendar values that Weekday.fromCalendar cannot map are dropped by
                        // mapNotNull rather than failing the restore.
                        @Suppress("UNCHECKED_CAST")
                        repeatDays = (v[8] as ArrayList<Int>).mapNotNull { Weekday.fromCalendar(it) }.toSet()
                        methodId = v[9] as String
                        repGoal = v[10] as Int
                        val hasObjectIds = v[11] as Boolean
                        @Suppress("UNCHECKED_CAST")
                        objectIds = if (hasObjectIds) (v[12] as ArrayList<String>).toList() else null
                        quizLanguage = v[13] as String
                        mathDifficulty = v[14] as String
                        sound = AlarmSound(v[15] as String)
                        referralCode = v[16] as String
                        val hasRandomPool = v[17] as Boolean
                        @Suppress("UNCHECKED_CAST")
                        randomPoolIds = if (hasRandomPool) (v[18] as ArrayList<String>).toList() else null
                    }
                },
            )

        /**
         * Uses a 12-hour clock: 0:05 gives "12:05 AM", 12:30 gives "12:30 PM", and 13:07 gives
         * "1:07 PM".
         */
        fun formatTime(hour: Int, minute: Int): String {
            val suffix = if (hour < 12) "AM" else "PM"
            val display12 = when {
                hour == 0 -> 12
                hour > 12 -> hour - 12
                else -> hour
            }
            return "%d:%02d %s".format(display12, minute, suffix)
        }
    }
}
