package com.galveno.pushclock.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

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
