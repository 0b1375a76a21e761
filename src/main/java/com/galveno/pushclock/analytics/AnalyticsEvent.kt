/*
 * Lists the analytics events the app records, each with the string sent as its event name. Each
 * name is the constant's own name in lower case, so renaming a constant does not change what
 * reports show.
 */
package com.galveno.pushclock.analytics

/**
 * 計測するイベントとそのイベント名。
 */
enum class AnalyticsEvent(val eventName: String) {
    APP_OPENED("app_opened"),
    ONBOARDING_STEP_VIEWED("onboarding_step_viewed"),
    ONBOARDING_COMPLETED("onboarding_completed"),
    ALARM_CREATED("alarm_created"),
    ALARM_ENGAGED("alarm_engaged"),
    MISSION_COMPLETED("mission_completed"),
    FIRST_SUCCESSFUL_WAKEUP("first_successful_wakeup"),
    TRIAL_STARTED("trial_started"),
    SUBSCRIPTION_STARTED("subscription_started"),
    LIFETIME_PURCHASED("lifetime_purchased"),
    SQUAD_CREATED("squad_created"),
    SQUAD_JOINED("squad_joined"),
    SQUAD_FEED_VIEWED("squad_feed_viewed"),
    WAKE_EVENT_SYNCED("wake_event_synced"),
}
