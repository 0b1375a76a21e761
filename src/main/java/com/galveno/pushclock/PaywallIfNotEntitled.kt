package com.galveno.pushclock

import com.superwall.sdk.models.entitlements.SubscriptionStatus
import com.galveno.pushclock.billing.SuperwallManager
import com.galveno.pushclock.di.AppContainer

internal suspend fun paywallIfNotEntitled(container: AppContainer, swStatus: SubscriptionStatus?) {
    // Once Superwall has delivered a status, present the paywall. While it is
    // still Unknown, fall back to the last-known entitlement.
    val sw = swStatus
    // Any status other than Unknown yields true here; only while Unknown does the cached
    // entitlement decide.
    val noAccess = if (sw !is SubscriptionStatus.Unknown) {
        true
    } else {
        !container.appPrefs.lastKnownEntitled()
    }
    if (noAccess) {
        SuperwallManager.presentPaywall()
        // Scheduling is suspended only on this path, right after the paywall is presented.
        container.alarmStore.suspendScheduling()
    }
}
