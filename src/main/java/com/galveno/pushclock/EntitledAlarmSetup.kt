package com.galveno.pushclock

import android.content.Context
import androidx.compose.runtime.State
import com.galveno.pushclock.di.AppContainer

suspend fun entitledAlarmSetup(entitled: Boolean, context: Context, container: AppContainer,
                               onboarded: State<Boolean?>) {
    // A null onboarding state counts as not onboarded, so nothing runs until onboarding is known
    // complete.
    if (!(onboarded.value == true && entitled)) return
    // One-time exact-alarm / full-screen access request (no-op if granted).
    requestAlarmAccessOnce(context, container)
    // Materialize a pending alarm, if any.
    container.alarmStore.materializePendingAlarm()
}
