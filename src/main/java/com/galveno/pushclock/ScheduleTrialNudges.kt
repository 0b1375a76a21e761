package com.galveno.pushclock


import com.superwall.sdk.models.entitlements.SubscriptionStatus
import com.galveno.pushclock.di.AppContainer

/**
 * Cancels the trial nudges once the user is entitled. Otherwise schedules them
 * for onboarded users whose subscription status is known and who were not last
 * known to be entitled.
 */
internal suspend fun scheduleTrialNudges(
    container: AppContainer,
    entitled: Boolean,
    onboarded: Boolean,
    swStatus: SubscriptionStatus,
) {
    val scheduler = container.reminderScheduler
    when {
        entitled -> scheduler.cancelTrialNudges()
        onboarded != true || swStatus is SubscriptionStatus.Unknown -> Unit
        !container.appPrefs.lastKnownEntitled() ->
            scheduler.scheduleTrialNudges()
    }
}
