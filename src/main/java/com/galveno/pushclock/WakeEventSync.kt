package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer

/**
 * Sweeps missed wake events, refreshes pending wake records from the current
 * alarms, and schedules a push of wake events.
 */
internal fun sweepAndRefreshWakeEvents(container: AppContainer) {
    container.wakeEventRecorder.sweepMissed()
    // Reads the alarms snapshot at call time; later alarm changes need another call.
    container.wakeEventRecorder.refreshPending(container.alarmStore.alarms.value)
    container.wakeEventSyncService.schedulePush()
}
