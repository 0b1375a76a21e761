package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.galveno.pushclock.ui.mission.ExerciseKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * App preferences backed by Preferences DataStore, exposed as flows plus
 * suspend setters and one-shot snapshots.
 */
class AppPrefs(private val context: Context) {

    /** Whether the user has completed onboarding. */
    val onboardingCompleted: Flow<Boolean> =
        context.appPrefsStore.data.map { it.onboardingCompletedOrDefault() }

    /** Habitual wake time from onboarding; null = not set. */
    val goalHour: Flow<Int?> = context.appPrefsStore.data.map { it.goalHourOrNull() }
    /**
     * This is read independently of [goalHour]. Use [goalTimeIfSet] when both halves must come
     * from the same write.
     */
    val goalMinute: Flow<Int?> = context.appPrefsStore.data.map { it.goalMinuteOrNull() }

    /** Whether the first-alarm welcome sheet has been shown. */
    val hasSeenWelcomeSheet: Flow<Boolean> =
        context.appPrefsStore.data.map { it.hasSeenWelcomeSheetOrDefault() }

    /** Whether an account creation requested during onboarding is still pending. */
    val pendingAccountCreation: Flow<Boolean> =
        context.appPrefsStore.data.map { it.pendingAccountCreationOrDefault() }

    /** Whether the user has dismissed the alarm tab's backup card. */
    val hasDismissedBackupCard: Flow<Boolean> =
        context.appPrefsStore.data.map { it.hasDismissedBackupCardOrDefault() }

    /**
     * The wake time the user usually sets alarms at (default for the Add Alarm
     * screen); null until set.
     */
    val usualHour: Flow<Int?> = context.appPrefsStore.data.map { it.usualHourOrNull() }
    /**
     * Like every flow in this class, this re-emits on any write to the store, not only on changes
     * to this key. Nothing here filters repeated values.
     */
    val usualMinute: Flow<Int?> = context.appPrefsStore.data.map { it.usualMinuteOrNull() }

    /** Last-used repeat rule as CSV, or null if none has been saved yet. */
    val alarmRepeatDays: Flow<String?> = context.appPrefsStore.data.map { it.alarmRepeatDaysOrNull() }

    /** The dismissal method chosen for the first alarm during onboarding; null until set. */
    val dismissMethodId: Flow<String?> = context.appPrefsStore.data.map { it.dismissMethodIdOrNull() }

    /** The sound chosen for the first alarm during onboarding; null until set. */
    val firstAlarmSound: Flow<String?> = context.appPrefsStore.data.map { it.firstAlarmSoundOrNull() }

    /** Cached referral code. Not used for entitlement (see [referralUnlocked]/[entitled]). */
    val referralCode: Flow<String?> = context.appPrefsStore.data.map { it.referralCodeOrNull() }

    /** Whether backup is unlocked through a friend's referral. */
    val referralUnlocked: Flow<Boolean> =
        context.appPrefsStore.data.map { it.referralUnlockedOrDefault() }

    /** Whether the user has created their first-ever alarm (persisted latch). */
    val hasCreatedFirstAlarm: Flow<Boolean> =
        context.appPrefsStore.data.map { it.hasCreatedFirstAlarmOrDefault() }

    /** Server-verified entitlement, mirrored locally. */
    val entitled: Flow<Boolean> =
        context.appPrefsStore.data.map { it.entitledOrDefault() }

    /** DEBUG ONLY: the onboarding page index to start at. */
    val devOnboardingStartIndex: Flow<Int> =
        context.appPrefsStore.data.map { it.devOnboardingStartIndexOrDefault() }

    /** DEBUG ONLY: show the onboarding slider's skip button. */
    val devShowSkipButton: Flow<Boolean> =
        context.appPrefsStore.data.map { it.devShowSkipButtonOrDefault() }

    /** DEBUG ONLY: force the congrats achievement dialog on the next qualifying dismissal. */
    val devForceAchievement: Flow<Boolean> =
        context.appPrefsStore.data.map { it.devForceAchievementOrDefault() }

    /** DEBUG ONLY: show the joint-confidence display. */
    val devShowJointConfidence: Flow<Boolean> =
        context.appPrefsStore.data.map { it.devShowJointConfidenceOrDefault() }

    /** DEBUG ONLY: show canned team members in the squad screen. */
    val devShowDummySquad: Flow<Boolean> =
        context.appPrefsStore.data.map { it.devShowDummySquadOrDefault() }

    /** Global appearance override as its raw value; null when unset. */
    val appearance: Flow<String?> =
        context.appPrefsStore.data.map { it.appearanceOrNull() }

    /** Whether the help for exercise [kindId] has already been seen. */
    fun hasSeenExerciseHelp(kindId: String): Flow<Boolean> =
        context.appPrefsStore.data.map { it.hasSeenExerciseHelpIn(kindId) }

    /** Whether mission recording is enabled. */
    val missionRecordingEnabled: Flow<Boolean> =
        context.appPrefsStore.data.map { it.missionRecordingOrDefault() }

    /** Whether pushup-mission sound effects are enabled. */
    val pushupSoundEffectsEnabled: Flow<Boolean> =
        context.appPrefsStore.data.map { it.pushupSoundEffectsOrDefault() }

    /** Whether the alarm sound plays on the mission screen. */
    val missionAlarmSoundEnabled: Flow<Boolean> =
        context.appPrefsStore.data.map { it.missionAlarmSoundOrDefault() }

    /** Home screen: whether the recommended card is hidden. */
    val recommendedCardDismissed: Flow<Boolean> =
        context.appPrefsStore.data.map { it.recommendedCardDismissedOrDefault() }

    /** Daily reminder — enabled flag. */
    val reminderEnabled: Flow<Boolean> =
        context.appPrefsStore.data.map { it.reminderEnabledOrDefault() }

    /** Master switch over all local reminders. */
    val remindersMasterEnabled: Flow<Boolean> =
        context.appPrefsStore.data.map { it.remindersMasterOrDefault() }

    /** Sleep-reminder enabled flag. */
    val sleepReminderEnabled: Flow<Boolean> =
        context.appPrefsStore.data.map { it.sleepReminderEnabledOrDefault() }

    /** Daily reminder — fire time. */
    val reminderHour: Flow<Int> =
        context.appPrefsStore.data.map { it.reminderHourOrDefault() }
    val reminderMinute: Flow<Int> =
        context.appPrefsStore.data.map { it.reminderMinuteOrDefault() }

    /** Marks onboarding as complete. */
    suspend fun setOnboardingCompleted(value: Boolean = true) {
        context.appPrefsStore.edit { it.onboardingCompletedEdit(value) }
    }

    /** Re-shows onboarding from the first page. */
    suspend fun resetOnboarding() {
        context.appPrefsStore.edit { it.resetOnboardingEdit() }
    }

    /** The dev screen's Restart Onboarding: the same reset as [resetOnboarding]. */
    suspend fun restartOnboarding() = resetOnboarding()

    /** Stores the habitual wake time. */
    suspend fun setGoalTime(hour: Int, minute: Int) {
        // Both halves are written in one edit, which keeps the single-snapshot read in
        // [goalTimeIfSet] consistent.
        context.appPrefsStore.edit { it.setGoalTimeEdit(hour, minute) }
    }

    /** The user's habitual wake time, or null if the hour was never set. */
    suspend fun goalTimeIfSet(): Pair<Int, Int>? {
        // Hour and minute come from one snapshot, so they can't belong to two different writes.
        // Collecting [goalHour] and [goalMinute] separately gives no such guarantee.
        val prefs = context.appPrefsStore.data.first()
        // A missing hour means the whole time counts as unset, even if a minute is stored.
        val hour = prefs[GOAL_HOUR] ?: return null
        // A missing minute falls back to 0, so a stored hour of 7 with no minute yields (7, 0).
        val minute = prefs[GOAL_MINUTE] ?: 0
        return hour to minute
    }

    /** Marks the first-alarm welcome sheet as shown; [value]=false resets it. */
    suspend fun setHasSeenWelcomeSheet(value: Boolean) {
        context.appPrefsStore.edit { it.setHasSeenWelcomeSheetEdit(value) }
    }

    /** Adopts the onboarding state of a restored account in a single edit. */
    suspend fun adoptRestoredOnboarding() {
        // The state changes happen in one edit, so a crash or a concurrent reader never observes
        // only part of the adoption.
        context.appPrefsStore.edit { it.adoptRestoredOnboardingEdit() }
    }

    /** Setter for [pendingAccountCreation]. */
    suspend fun setPendingAccountCreation(value: Boolean) {
        context.appPrefsStore.edit { it.setPendingAccountCreationEdit(value) }
    }

    /** Arms the account-creation offer in a single edit. */
    suspend fun armAccountCreationOffer() {
        // This is done as a single edit for the same reason as [adoptRestoredOnboarding]: the
        // offer state is written all at once or not at all.
        context.appPrefsStore.edit { it.armAccountCreationOfferEdit() }
    }

    /** Whether the account-creation offer has been made; false when unset. */
    suspend fun hasOfferedAccountCreation(): Boolean =
        context.appPrefsStore.data.first()[HAS_OFFERED_ACCOUNT_CREATION] ?: false

    /** Whether the alarm permission primer has been shown; false when unset. */
    suspend fun hasRequestedAlarmAccess(): Boolean =
        context.appPrefsStore.data.first()[HAS_REQUESTED_ALARM_ACCESS] ?: false

    /** Marks the alarm permission primer as shown. */
    suspend fun setHasRequestedAlarmAccess(value: Boolean = true) {
        context.appPrefsStore.edit { it.setHasRequestedAlarmAccessEdit(value) }
    }

    /** The cached last-known entitlement; false when unset. */
    suspend fun lastKnownEntitled(): Boolean =
        context.appPrefsStore.data.first()[LAST_KNOWN_ENTITLED] ?: false

    /** Setter for the cached last-known entitlement. */
    suspend fun setLastKnownEntitled(value: Boolean) {
        // This is only the cached flag. [entitledSnapshot] still reports true if [entitled] or
        // [referralUnlocked] is set, whatever this holds.
        context.appPrefsStore.edit { it.setLastKnownEntitledEdit(value) }
    }

    /**
     * Records a granted access as the last-known entitlement. A loss is not written here:
     * [subscriptionSourceFlipped] reads it against the stored sources.
     */
    suspend fun touchAccessGrant(entitled: Boolean) {
        if (entitled) context.appPrefsStore.edit { it.setLastKnownEntitledEdit(true) }
    }

    /**
     * True when the user was last known entitled but neither the stored entitlement nor a referral
     * grants access now, i.e. the access came from a subscription that has lapsed.
     */
    val subscriptionSourceFlipped: Flow<Boolean> = context.appPrefsStore.data.map {
        it[LAST_KNOWN_ENTITLED] == true && !it.entitledOrDefault() && !it.referralUnlockedOrDefault()
    }

    /** Offline fallback: true if the last-known, server-verified or referral entitlement is set. */
    suspend fun entitledSnapshot(): Boolean =
        context.appPrefsStore.data.first().let {
            // The keys hold nullable Booleans, so a missing key counts as false. Any one of the
            // three flags set to true is enough.
            it[LAST_KNOWN_ENTITLED] == true ||
                it[ENTITLED] == true ||
                it[REFERRAL_UNLOCKED] == true
        }

    /** Setter for [hasDismissedBackupCard]. */
    suspend fun setHasDismissedBackupCard(value: Boolean) {
        context.appPrefsStore.edit { it.setHasDismissedBackupCardEdit(value) }
    }

    /** Overwrites the stored usual time. */
    suspend fun setUsualTime(hour: Int, minute: Int) {
        // Both halves are written together, so readers of the pair never see a mix of old and new
        // values.
        context.appPrefsStore.edit { it.setUsualTimeEdit(hour, minute) }
    }

    /** Stores the last-used repeat rule. */
    suspend fun setAlarmRepeatDays(csv: String) {
        // The CSV is stored as given. [alarmRepeatDays] returns it unparsed.
        context.appPrefsStore.edit { it.setAlarmRepeatDaysEdit(csv) }
    }

    /**
     * Stores the first alarm's dismissal-method config from onboarding: the
     * [methodId] with its [repGoal], [objectIds], [quizLanguage],
     * [mathDifficulty] and [randomPoolIds].
     */
    suspend fun setFirstAlarmMethodConfig(
        methodId: String,
        repGoal: Int = -1,
        objectIds: String = "",
        quizLanguage: String = "",
        mathDifficulty: String = "",
        randomPoolIds: String = ""
    ) {
        // All six values go into one edit, so no reader sees the new [methodId] paired with a
        // previous method's settings.
        context.appPrefsStore.edit {
            it.setFirstAlarmMethodConfigEdit(
                methodId, repGoal, objectIds, quizLanguage, mathDifficulty, randomPoolIds
            )
        }
    }

    /** The saved object ids for [methodId], or null if none are saved. */
    suspend fun methodObjectIds(methodId: String): List<String>? {
        // The key is built from [methodId], so each method keeps its own list. An unknown id
        // simply reads as absent.
        val csv = context.appPrefsStore.data.first()[stringPreferencesKey("method_object_ids_$methodId")]
        // Blank entries are dropped, and a result with no entries becomes null rather than an
        // empty list. For example, "a,,b" gives [a, b], while "" or " , " gives null. Entries are
        // not trimmed, so " a" stays " a".
        return csv?.split(",")?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
    }

    /** Overwrites the saved object ids for a method. */
    suspend fun setMethodObjectIds(methodId: String, ids: List<String>?) {
        // The list replaces whatever was saved for this method. It is not merged with the previous
        // entries.
        context.appPrefsStore.edit { it.setMethodObjectIdsEdit(methodId, ids) }
    }

    /** Stores the sound chosen for the first alarm. */
    suspend fun setFirstAlarmSound(rawValue: String) {
        context.appPrefsStore.edit { it.setFirstAlarmSoundEdit(rawValue) }
    }

    /** Caches the referral code. Does NOT set [referralUnlocked]. */
    suspend fun setReferralCode(code: String) {
        // The code is stored on its own. Entitlement reads never consult it.
        context.appPrefsStore.edit { it.setReferralCodeEdit(code) }
    }

    /** Grants the referral unlock. */
    suspend fun setReferralUnlocked(value: Boolean = true) {
        context.appPrefsStore.edit { it.setReferralUnlockedEdit(value) }
    }

    /** One-time migration of an older unlock to [referralUnlocked]. */
    suspend fun migrateReferralUnlockIfNeeded() {
        // The check and the migration run inside one edit, so no other edit can change the store
        // between them.
        context.appPrefsStore.edit { it.migrateReferralUnlockIfNeededEdit() }
    }

    /** Marks that the user has created their first-ever alarm. */
    suspend fun setHasCreatedFirstAlarm(value: Boolean = true) {
        context.appPrefsStore.edit { it.setHasCreatedFirstAlarmEdit(value) }
    }

    /**
     * Claims the review request for a streak [milestone]. Returns true only
     * when this call made the claim.
     */
    suspend fun claimReviewRequestForStreak(milestone: Int): Boolean {
        var claimed = false
        // The result is captured from inside the edit block because edit returns the updated
        // preferences, not the block's value. DataStore runs edits one at a time, so the check and
        // the write in this block see no change interleaved from another call. If the edit throws,
        // the exception propagates and nothing is returned.
        context.appPrefsStore.edit { claimed = it.claimReviewRequestForStreakEdit(milestone) }
        return claimed
    }

    /** Persists a server-verified entitlement. */
    suspend fun setEntitled(value: Boolean = true) {
        context.appPrefsStore.edit { it.setEntitledEdit(value) }
    }

    /**
     * DEBUG ONLY: this sets the page index read back through [devOnboardingStartIndex].
     */
    suspend fun setDevOnboardingStartIndex(index: Int) {
        context.appPrefsStore.edit { it.setDevOnboardingStartIndexEdit(index) }
    }

    /**
     * DEBUG ONLY: setter for [devShowSkipButton].
     */
    suspend fun setDevShowSkipButton(value: Boolean) {
        context.appPrefsStore.edit { it.setDevShowSkipButtonEdit(value) }
    }

    /**
     * DEBUG ONLY: setter for [devForceAchievement].
     */
    suspend fun setDevForceAchievement(value: Boolean) {
        context.appPrefsStore.edit { it.setDevForceAchievementEdit(value) }
    }

    /**
     * DEBUG ONLY: setter for [devShowJointConfidence].
     */
    suspend fun setDevShowJointConfidence(value: Boolean) {
        context.appPrefsStore.edit { it.setDevShowJointConfidenceEdit(value) }
    }

    /**
     * DEBUG ONLY: setter for [devShowDummySquad].
     */
    suspend fun setDevShowDummySquad(value: Boolean) {
        context.appPrefsStore.edit { it.setDevShowDummySquadEdit(value) }
    }

    /** Stores the appearance raw value. */
    suspend fun setAppearance(value: String) {
        context.appPrefsStore.edit { it.setAppearanceEdit(value) }
    }

    /** Stores the app-language tag. */
    suspend fun setLanguage(tag: String) {
        context.appPrefsStore.edit { it.setLanguageEdit(tag) }
    }

    /** The saved app-language tag, or null when unset. */
    val language: Flow<String?> = context.appPrefsStore.data.map { it.languageOrNull() }

    /** Marks [kindId]'s exercise help as seen. */
    suspend fun setExerciseHelpSeen(kindId: String) {
        context.appPrefsStore.edit { it.setExerciseHelpSeenEdit(kindId) }
    }

    /**
     * True the first time [kind]'s help is asked for. It is marked seen before returning, so the
     * help never comes back even if the caller is cancelled before showing it.
     */
    suspend fun consumeExerciseHelpPrompt(kind: ExerciseKind): Boolean {
        if (hasSeenExerciseHelp(kind.methodId).first()) return false
        setExerciseHelpSeen(kind.methodId)
        return true
    }

    /** Setter for [pushupSoundEffectsEnabled]. */
    suspend fun setPushupSoundEffectsEnabled(value: Boolean) {
        context.appPrefsStore.edit { it.setPushupSoundEffectsEnabledEdit(value) }
    }

    /** Setter for [missionAlarmSoundEnabled]. */
    suspend fun setMissionAlarmSoundEnabled(value: Boolean) {
        context.appPrefsStore.edit { it.setMissionAlarmSoundEnabledEdit(value) }
    }

    /** One-shot read of [missionRecordingEnabled]; true when unset. */
    suspend fun missionRecordingEnabledSnapshot(): Boolean =
        context.appPrefsStore.data.first()[MISSION_RECORDING] ?: true

    /** Setter for [missionRecordingEnabled]. */
    suspend fun setMissionRecordingEnabled(value: Boolean) {
        context.appPrefsStore.edit { it.setMissionRecordingEnabledEdit(value) }
    }

    /** Setter for [recommendedCardDismissed]. */
    suspend fun setRecommendedCardDismissed(value: Boolean) {
        context.appPrefsStore.edit { it.setRecommendedCardDismissedEdit(value) }
    }

    /** Setter for [remindersMasterEnabled] (the master switch over all local reminders). */
    suspend fun setRemindersMasterEnabled(value: Boolean) {
        context.appPrefsStore.edit { it.setRemindersMasterEnabledEdit(value) }
    }

    /** Setter for [reminderEnabled]. */
    suspend fun setReminderEnabled(value: Boolean) {
        context.appPrefsStore.edit { it.setReminderEnabledEdit(value) }
    }

    /** Setter for [sleepReminderEnabled]. */
    suspend fun setSleepReminderEnabled(value: Boolean) {
        context.appPrefsStore.edit { it.setSleepReminderEnabledEdit(value) }
    }

    /** Daily-reminder fire time. */
    suspend fun setReminderTime(hour: Int, minute: Int) {
        // Hour and minute are written in one edit, so [reminderSettings] never pairs a new hour
        // with an old minute.
        context.appPrefsStore.edit { it.setReminderTimeEdit(hour, minute) }
    }

    /**
     * One-shot snapshot of the reminder settings with defaults applied
     * (master and daily reminder on, 21:00, sleep reminder off).
     */
    suspend fun reminderSettings(): ReminderSettings {
        // Every field comes from this one snapshot. The literal fallbacks here are the defaults
        // applied to unset keys: master and daily on, 21:00, sleep off.
        val p = context.appPrefsStore.data.first()
        return ReminderSettings(
            masterEnabled = p[REMINDERS_MASTER_ENABLED] ?: true,
            alarmRemindersEnabled = p[REMINDER_ENABLED] ?: true,
            hour = p[REMINDER_HOUR] ?: 21,
            minute = p[REMINDER_MINUTE] ?: 0,
            sleepReminderEnabled = p[SLEEP_REMINDER_ENABLED] ?: false,
        )
    }
}

/**
 * The name is the backing file on disk, so renaming it starts from empty preferences. Keeping the
 * delegate at top level gives one DataStore per process for this file, which DataStore requires.
 */
internal val Context.appPrefsStore: DataStore<Preferences> by preferencesDataStore(
    name = "app_prefs"
)

/**
 * The persisted identity is each key's string, not the Kotlin name. Changing a string orphans the
 * stored value, while renaming the constant is harmless.
 */
internal val ONBOARDING_COMPLETED =
    booleanPreferencesKey("onboarding_completed")
/**
 * Hour and minute are separate keys, and a read of an absent key returns null, so each needs its
 * own default.
 */
internal val GOAL_HOUR =
    intPreferencesKey("goal_wake_up_hour")
internal val GOAL_MINUTE =
    intPreferencesKey("goal_wake_up_minute")
internal val APPEARANCE =
    stringPreferencesKey("appearance_preference")
internal val LANGUAGE =
    stringPreferencesKey("app_language")
internal val PUSHUP_SOUND_EFFECTS =
    booleanPreferencesKey("pushup_sound_effects_enabled")
internal val MISSION_ALARM_SOUND =
    booleanPreferencesKey("mission_alarm_sound_enabled")
internal val MISSION_RECORDING =
    booleanPreferencesKey("mission_recording_enabled")
internal val RECOMMENDED_CARD_DISMISSED =
    booleanPreferencesKey("home_recommended_card_dismissed")
internal val REMINDERS_MASTER_ENABLED =
    booleanPreferencesKey("reminders_master_enabled")
/**
 * The stored name says evening although the constant does not. Keep the string as is so existing
 * values still load.
 */
internal val REMINDER_ENABLED =
    booleanPreferencesKey("evening_reminder_enabled")
internal val REMINDER_HOUR =
    intPreferencesKey("evening_reminder_hour")
internal val REMINDER_MINUTE =
    intPreferencesKey("evening_reminder_minute")
internal val SLEEP_REMINDER_ENABLED =
    booleanPreferencesKey("sleep_reminder_enabled")
internal val USUAL_HOUR =
    intPreferencesKey("usual_wake_up_hour")
internal val USUAL_MINUTE =
    intPreferencesKey("usual_wake_up_minute")
internal val ALARM_REPEAT_DAYS =
    stringPreferencesKey("alarm_repeat_days")
internal val DISMISS_METHOD_ID =
    stringPreferencesKey("selected_dismiss_method_id")
internal val FIRST_ALARM_REP_GOAL =
    intPreferencesKey("first_alarm_rep_goal")
internal val FIRST_ALARM_OBJECT_IDS =
    stringPreferencesKey("first_alarm_object_ids")
internal val FIRST_ALARM_QUIZ_LANGUAGE =
    stringPreferencesKey("first_alarm_quiz_language")
internal val FIRST_ALARM_MATH_DIFFICULTY =
    stringPreferencesKey("first_alarm_math_difficulty")
internal val FIRST_ALARM_RANDOM_POOL =
    stringPreferencesKey("first_alarm_random_pool")
internal val FIRST_ALARM_SOUND =
    stringPreferencesKey("first_alarm_sound")

// Locally cached referral code.
internal val REFERRAL_CODE =
    stringPreferencesKey("referral_code")

// Locally cached referral unlocked state.
internal val REFERRAL_UNLOCKED =
    booleanPreferencesKey("referral_unlocked")

// One-shot flag for the referral unlock migration.
internal val DID_MIGRATE_REFERRAL_UNLOCK =
    booleanPreferencesKey("did_migrate_referral_unlock")

// Locally cached "user has created at least one alarm" flag.
internal val HAS_CREATED_FIRST_ALARM =
    booleanPreferencesKey("has_created_first_alarm")

// Locally cached subscription entitlement.
internal val ENTITLED =
    booleanPreferencesKey("subscription_entitled")

// One-shot flag: alarm access has already been requested.
internal val HAS_REQUESTED_ALARM_ACCESS =
    booleanPreferencesKey("has_requested_alarm_access")

// One-shot gate for the welcome sheet.
internal val HAS_SEEN_WELCOME_SHEET =
    booleanPreferencesKey("has_seen_welcome_sheet")

// One-shot gate for the account creation offer.
internal val HAS_OFFERED_ACCOUNT_CREATION =
    booleanPreferencesKey("has_offered_account_creation")

// Set when an account creation step is still owed to the user.
internal val PENDING_ACCOUNT_CREATION =
    booleanPreferencesKey("pending_account_creation")

// Last known entitlement state.
internal val LAST_KNOWN_ENTITLED =
    booleanPreferencesKey("last_known_entitled")

// Dismissal of the "Back up your alarms" card.
internal val HAS_DISMISSED_BACKUP_CARD =
    booleanPreferencesKey("has_dismissed_backup_card")

// Developer/debug settings.
internal val DEV_ONBOARDING_START_INDEX =
    intPreferencesKey("dev_onboarding_start_index")

/**
 * These dev keys share the store with user settings, so clearing the store resets them too.
 */
internal val DEV_SHOW_SKIP_BUTTON =
    booleanPreferencesKey("dev_show_skip_button")

internal val DEV_FORCE_ACHIEVEMENT =
    booleanPreferencesKey("dev_force_achievement")

internal val DEV_SHOW_JOINT_CONFIDENCE =
    booleanPreferencesKey("dev_show_joint_confidence")

internal val DEV_SHOW_DUMMY_SQUAD =
    booleanPreferencesKey("dev_show_dummy_squad_feed")

// Read helpers: each maps one key of a Preferences snapshot to the value AppPrefs exposes. Every
// snapshot maps again, even when this key is unchanged.

// A missing key reads as false.
internal fun Preferences.onboardingCompletedOrDefault(): Boolean = this[ONBOARDING_COMPLETED] ?: false

// Null when GOAL_HOUR is absent (not set yet).
internal fun Preferences.goalHourOrNull(): Int? = this[GOAL_HOUR]

// Null when GOAL_MINUTE is absent.
internal fun Preferences.goalMinuteOrNull(): Int? = this[GOAL_MINUTE]

// Before the flag is first written, this reads false.
internal fun Preferences.hasSeenWelcomeSheetOrDefault(): Boolean = this[HAS_SEEN_WELCOME_SHEET] ?: false

// An absent key yields false.
internal fun Preferences.pendingAccountCreationOrDefault(): Boolean = this[PENDING_ACCOUNT_CREATION] ?: false

internal fun Preferences.hasDismissedBackupCardOrDefault(): Boolean = this[HAS_DISMISSED_BACKUP_CARD] ?: false

internal fun Preferences.usualHourOrNull(): Int? = this[USUAL_HOUR]

internal fun Preferences.usualMinuteOrNull(): Int? = this[USUAL_MINUTE]

internal fun Preferences.alarmRepeatDaysOrNull(): String? = this[ALARM_REPEAT_DAYS]

// Null until set.
internal fun Preferences.dismissMethodIdOrNull(): String? = this[DISMISS_METHOD_ID]

internal fun Preferences.firstAlarmSoundOrNull(): String? = this[FIRST_ALARM_SOUND]

internal fun Preferences.referralCodeOrNull(): String? = this[REFERRAL_CODE]

internal fun Preferences.referralUnlockedOrDefault(): Boolean = this[REFERRAL_UNLOCKED] ?: false

internal fun Preferences.hasCreatedFirstAlarmOrDefault(): Boolean = this[HAS_CREATED_FIRST_ALARM] ?: false

internal fun Preferences.entitledOrDefault(): Boolean = this[ENTITLED] ?: false

// A missing DEV_ONBOARDING_START_INDEX yields 0.
internal fun Preferences.devOnboardingStartIndexOrDefault(): Int = this[DEV_ONBOARDING_START_INDEX] ?: 0

// Unlike the other boolean flags, an absent DEV_SHOW_SKIP_BUTTON yields true.
internal fun Preferences.devShowSkipButtonOrDefault(): Boolean = this[DEV_SHOW_SKIP_BUTTON] ?: true

// An absent DEV_FORCE_ACHIEVEMENT yields false.
internal fun Preferences.devForceAchievementOrDefault(): Boolean = this[DEV_FORCE_ACHIEVEMENT] ?: false

// Absent DEV_SHOW_JOINT_CONFIDENCE yields false.
internal fun Preferences.devShowJointConfidenceOrDefault(): Boolean = this[DEV_SHOW_JOINT_CONFIDENCE] ?: false

// A missing key reads as false.
internal fun Preferences.devShowDummySquadOrDefault(): Boolean = this[DEV_SHOW_DUMMY_SQUAD] ?: false

// An unset key reads null; stored values pass through without any check.
internal fun Preferences.appearanceOrNull(): String? = this[APPEARANCE]

// Whether the help for the given exercise kind has been seen; false when unset. Kind id "x" reads
// has_seen_help_x.
internal fun Preferences.hasSeenExerciseHelpIn(kindId: String): Boolean =
    this[booleanPreferencesKey("has_seen_help_$kindId")] ?: false

// A missing key reads as true.
internal fun Preferences.missionRecordingOrDefault(): Boolean = this[MISSION_RECORDING] ?: true

// An unset key counts as enabled; only a stored false turns sounds off.
internal fun Preferences.pushupSoundEffectsOrDefault(): Boolean = this[PUSHUP_SOUND_EFFECTS] ?: true

// An unset key counts as enabled.
internal fun Preferences.missionAlarmSoundOrDefault(): Boolean = this[MISSION_ALARM_SOUND] ?: true

// A missing key reads as false (not dismissed).
internal fun Preferences.recommendedCardDismissedOrDefault(): Boolean = this[RECOMMENDED_CARD_DISMISSED] ?: false

// A missing key reads as true, so reminders are on by default.
internal fun Preferences.reminderEnabledOrDefault(): Boolean = this[REMINDER_ENABLED] ?: true

// A missing key means enabled.
internal fun Preferences.remindersMasterOrDefault(): Boolean = this[REMINDERS_MASTER_ENABLED] ?: true

// A missing key reads as false.
internal fun Preferences.sleepReminderEnabledOrDefault(): Boolean = this[SLEEP_REMINDER_ENABLED] ?: false

// A missing key reads as 21; stored values pass through without range checks.
internal fun Preferences.reminderHourOrDefault(): Int = this[REMINDER_HOUR] ?: 21

// A missing key reads as 0, so with the default hour the reminder is 21:00.
internal fun Preferences.reminderMinuteOrDefault(): Int = this[REMINDER_MINUTE] ?: 0

// An unset key reads null.
internal fun Preferences.languageOrNull(): String? = this[LANGUAGE]

// Write helpers: each runs inside one AppPrefs edit.

/**
 * Overwrites any earlier value, so passing false clears a completed state.
 */
internal fun MutablePreferences.onboardingCompletedEdit(value: Boolean) {
    this[ONBOARDING_COMPLETED] = value
}

// Clears the onboarding completion and entitlement flags.
internal fun MutablePreferences.resetOnboardingEdit() {
    // Welcome-sheet and first-alarm flags are left as they are.
    this[ONBOARDING_COMPLETED] = false
    this[ENTITLED] = false
}

/**
 * Hour and minute commit in one edit; neither is range-checked here.
 */
internal fun MutablePreferences.setGoalTimeEdit(hour: Int, minute: Int) {
    this[GOAL_HOUR] = hour
    this[GOAL_MINUTE] = minute
}

/**
 * Overwrites any earlier value; the key is set even when unchanged.
 */
internal fun MutablePreferences.setHasSeenWelcomeSheetEdit(value: Boolean) {
    this[HAS_SEEN_WELCOME_SHEET] = value
}

// Marks onboarding, the welcome sheet and the first alarm as already done.
internal fun MutablePreferences.adoptRestoredOnboardingEdit() {
    // Only sets flags to true; nothing here clears a flag.
    this[ONBOARDING_COMPLETED] = true
    this[HAS_SEEN_WELCOME_SHEET] = true
    this[HAS_CREATED_FIRST_ALARM] = true
}

/**
 * Overwrites any earlier value, so passing false clears the pending state.
 */
internal fun MutablePreferences.setPendingAccountCreationEdit(value: Boolean) {
    this[PENDING_ACCOUNT_CREATION] = value
}

// Records that the account creation offer was made and leaves it pending.
internal fun MutablePreferences.armAccountCreationOfferEdit() {
    // Repeated calls are harmless: both flags simply stay true.
    this[HAS_OFFERED_ACCOUNT_CREATION] = true
    this[PENDING_ACCOUNT_CREATION] = true
}

/**
 * Replaces any stored flag and only changes the preferences object it is called on.
 */
internal fun MutablePreferences.setHasRequestedAlarmAccessEdit(value: Boolean) {
    this[HAS_REQUESTED_ALARM_ACCESS] = value
}

/**
 * Replaces any stored value and only changes the preferences object it is called on.
 */
internal fun MutablePreferences.setLastKnownEntitledEdit(value: Boolean) {
    this[LAST_KNOWN_ENTITLED] = value
}

/**
 * Writes false explicitly; this edit never deletes the key.
 */
internal fun MutablePreferences.setHasDismissedBackupCardEdit(value: Boolean) {
    this[HAS_DISMISSED_BACKUP_CARD] = value
}

/**
 * No range check on hour or minute; both are always written.
 */
internal fun MutablePreferences.setUsualTimeEdit(hour: Int, minute: Int) {
    this[USUAL_HOUR] = hour
    this[USUAL_MINUTE] = minute
}

// Stores the alarm repeat days as a CSV string.
internal fun MutablePreferences.setAlarmRepeatDaysEdit(csv: String) {
    // Stored as given; the CSV is neither parsed nor checked here.
    this[ALARM_REPEAT_DAYS] = csv
}

/**
 * All six values go into one DataStore edit, so they commit together or not at all.
 */
internal fun MutablePreferences.setFirstAlarmMethodConfigEdit(
    methodId: String,
    repGoal: Int,
    objectIds: String,
    quizLanguage: String,
    mathDifficulty: String,
    randomPool: String,
) {
    // Uses the shared dismiss method key, not a FIRST_ALARM one.
    this[DISMISS_METHOD_ID] = methodId
    this[FIRST_ALARM_REP_GOAL] = repGoal
    this[FIRST_ALARM_OBJECT_IDS] = objectIds
    this[FIRST_ALARM_QUIZ_LANGUAGE] = quizLanguage
    this[FIRST_ALARM_MATH_DIFFICULTY] = mathDifficulty
    this[FIRST_ALARM_RANDOM_POOL] = randomPool
}

internal fun MutablePreferences.setMethodObjectIdsEdit(
    methodId: String,
    ids: List<String>?
) {
    val key = stringPreferencesKey("method_object_ids_$methodId")
    // Null stores the same empty string as an empty list; ["a","b"] becomes "a,b".
    this[key] = (ids ?: emptyList()).joinToString(",")
}

/**
 * rawValue is stored verbatim; nothing here parses or validates it.
 */
internal fun MutablePreferences.setFirstAlarmSoundEdit(rawValue: String) {
    this[FIRST_ALARM_SOUND] = rawValue
}

/**
 * Replaces any earlier code; an empty string is stored as is.
 */
internal fun MutablePreferences.setReferralCodeEdit(code: String) {
    this[REFERRAL_CODE] = code
}

/**
 * Writes false explicitly instead of removing the key.
 */
internal fun MutablePreferences.setReferralUnlockedEdit(unlocked: Boolean) {
    this[REFERRAL_UNLOCKED] = unlocked
}

// One-time migration: grants the referral unlock for the FOUNDER and CREATOR1
// codes, then records that the migration has run.
internal fun MutablePreferences.migrateReferralUnlockIfNeededEdit() {
    // The done flag is set even without a match, so this runs only once.
    if (this[DID_MIGRATE_REFERRAL_UNLOCK] != true) {
        val existingCode = this[REFERRAL_CODE]
        // A null code matches neither and grants nothing.
        if (existingCode == "FOUNDER" || existingCode == "CREATOR1") {
            this[REFERRAL_UNLOCKED] = true
        }
        this[DID_MIGRATE_REFERRAL_UNLOCK] = true
    }
}

/**
 * Stores the value as given, so false is written rather than removed.
 */
internal fun MutablePreferences.setHasCreatedFirstAlarmEdit(value: Boolean) {
    this[HAS_CREATED_FIRST_ALARM] = value
}

// Returns whether this milestone was not claimed before, then marks it as claimed.
internal fun MutablePreferences.claimReviewRequestForStreakEdit(milestone: Int): Boolean {
    // One key per milestone: 7 gives has_requested_review_at_streak_7.
    val key = booleanPreferencesKey("has_requested_review_at_streak_$milestone")
    // An unset key reads as null, so the first call reports true.
    val firstTime = this[key] != true
    this[key] = true
    return firstTime
}

/**
 * Writes the flag as given; false is stored instead of clearing the key.
 */
internal fun MutablePreferences.setEntitledEdit(value: Boolean) {
    this[ENTITLED] = value
}

/**
 * Stores index as given, with no range check, so negative values are saved too.
 */
internal fun MutablePreferences.setDevOnboardingStartIndexEdit(index: Int) {
    this[DEV_ONBOARDING_START_INDEX] = index
}

/**
 * Overwrites any earlier value; false is stored, not treated as removal.
 */
internal fun MutablePreferences.setDevShowSkipButtonEdit(value: Boolean) {
    this[DEV_SHOW_SKIP_BUTTON] = value
}

// Developer flag that forces the achievement display.
internal fun MutablePreferences.setDevForceAchievementEdit(value: Boolean) {
    // False is stored explicitly; the key is never removed here.
    this[DEV_FORCE_ACHIEVEMENT] = value
}

/**
 * Stores false rather than deleting the key, so the flag stays present.
 */
internal fun MutablePreferences.setDevShowJointConfidenceEdit(value: Boolean) {
    this[DEV_SHOW_JOINT_CONFIDENCE] = value
}

/**
 * A false value is written explicitly; the key is never removed.
 */
internal fun MutablePreferences.setDevShowDummySquadEdit(value: Boolean) {
    this[DEV_SHOW_DUMMY_SQUAD] = value
}

/**
 * Stores the string as given, without checking it against known values.
 */
internal fun MutablePreferences.setAppearanceEdit(value: String) {
    this[APPEARANCE] = value
}

/**
 * The tag is stored exactly as given, with no format check.
 */
internal fun MutablePreferences.setLanguageEdit(tag: String) {
    this[LANGUAGE] = tag
}

/**
 * Each kindId gets its own key, e.g. "x" gives "has_seen_help_x"; only ever sets true.
 */
internal fun MutablePreferences.setExerciseHelpSeenEdit(kindId: String) {
    this[booleanPreferencesKey("has_seen_help_$kindId")] = true
}

/**
 * Replaces any stored value and only changes the preferences object it is called on.
 */
internal fun MutablePreferences.setPushupSoundEffectsEnabledEdit(value: Boolean) {
    this[PUSHUP_SOUND_EFFECTS] = value
}

/**
 * Overwrites any earlier value; the key is set even when unchanged.
 */
internal fun MutablePreferences.setMissionAlarmSoundEnabledEdit(value: Boolean) {
    this[MISSION_ALARM_SOUND] = value
}

/**
 * Replaces any stored value and only changes the preferences object it is called on.
 */
internal fun MutablePreferences.setMissionRecordingEnabledEdit(value: Boolean) {
    this[MISSION_RECORDING] = value
}

/**
 * Overwrites any earlier value, so passing false clears the dismissal.
 */
internal fun MutablePreferences.setRecommendedCardDismissedEdit(value: Boolean) {
    this[RECOMMENDED_CARD_DISMISSED] = value
}

/**
 * Stores this flag under its own key, separate from REMINDER_ENABLED.
 */
internal fun MutablePreferences.setRemindersMasterEnabledEdit(enabled: Boolean) {
    this[REMINDERS_MASTER_ENABLED] = enabled
}

/**
 * Overwrites the previous flag; false is kept as a stored value.
 */
internal fun MutablePreferences.setReminderEnabledEdit(enabled: Boolean) {
    this[REMINDER_ENABLED] = enabled
}

/**
 * Overwrites the stored flag; false is written, not removed.
 */
internal fun MutablePreferences.setSleepReminderEnabledEdit(enabled: Boolean) {
    this[SLEEP_REMINDER_ENABLED] = enabled
}

/**
 * Hour and minute are not range-checked; both keys are set together.
 */
internal fun MutablePreferences.setReminderTimeEdit(hour: Int, minute: Int) {
    this[REMINDER_HOUR] = hour
    this[REMINDER_MINUTE] = minute
}
