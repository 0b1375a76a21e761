package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.permissions.ReconcileReason

/**
 * The permission snapshot is refreshed before the reconcile, so it sees current permissions rather
 * than stale ones.
 */
internal suspend fun ensureDefaults(container: AppContainer) {
    // 1) Refresh the cached permission snapshot.
    container.permissionsStatusStore.refresh()
    // 2) Reconcile permission loss with the mission state.
    container.missionPermissionGuard.reconcile(ReconcileReason.ENTITLED_HOME)
    // 3) Resume alarm scheduling.
    container.alarmStore.resumeScheduling()
}
