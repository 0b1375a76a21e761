package com.galveno.pushclock

import android.content.Context
import com.galveno.pushclock.di.AppContainer

suspend fun routeAfterSignIn(context: Context, container: AppContainer, onboardingCompleted: Boolean?,
                             entitled: Boolean) {
    // A null onboarding state counts as not onboarded, so nothing runs until onboarding is known
    // complete.
    if (!(onboardingCompleted == true && entitled)) return
    // One-time exact-alarm / full-screen access request (no-op if granted).
    requestAlarmAccessOnce(context, container)
    // Materialize a pending alarm, if any.
    container.alarmStore.materializePendingAlarm()
}
