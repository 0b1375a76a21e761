/*
 * Opens one system settings screen for alarm access, at most once across calls: exact-alarm
 * settings if exact scheduling is missing, else full-screen-intent settings.
 */
package com.galveno.pushclock

import android.content.Context
import com.galveno.pushclock.alarm.AlarmScheduler
import com.galveno.pushclock.alarm.canUseFullScreenIntent
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.permissions.openExactAlarmSettings
import com.galveno.pushclock.permissions.openFullScreenIntentSettings

suspend fun requestAlarmAccessOnce(context: Context, container: AppContainer) {
    val appPrefs = container.appPrefs
    if (appPrefs.hasRequestedAlarmAccess()) return

    val exactOk = AlarmScheduler(context).canScheduleExact()
    val fullScreenOk = canUseFullScreenIntent(context)
    // When both are granted the flag stays unset, so a later loss can still prompt.
    if (exactOk && fullScreenOk) return

    val first = !exactOk
    appPrefs.setHasRequestedAlarmAccess()
    if (first) openExactAlarmSettings(context) else openFullScreenIntentSettings(context)
}
