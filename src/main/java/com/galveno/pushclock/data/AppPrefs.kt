package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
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
     * [mathDifficulty] and [randomPool].
     */
    suspend fun setFirstAlarmMethodConfig(
        methodId: String,
        repGoal: Int = -1,
        objectIds: String = "",
        quizLanguage: String = "",
        mathDifficulty: String = "",
        randomPool: String = ""
    ) {
        // All six values go into one edit, so no reader sees the new [methodId] paired with a
        // previous method's settings.
        context.appPrefsStore.edit {
            it.setFirstAlarmMethodConfigEdit(
                methodId, repGoal, objectIds, quizLanguage, mathDifficulty, randomPool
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
    suspend fun setMethodObjectIds(methodId: String, ids: List<String>) {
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
            remindersMasterEnabled = p[REMINDERS_MASTER_ENABLED] ?: true,
            reminderEnabled = p[REMINDER_ENABLED] ?: true,
            hour = p[REMINDER_HOUR] ?: 21,
            minute = p[REMINDER_MINUTE] ?: 0,
            sleepReminderEnabled = p[SLEEP_REMINDER_ENABLED] ?: false,
        )
    }
}
