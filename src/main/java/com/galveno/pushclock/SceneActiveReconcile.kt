package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.permissions.ReconcileReason

/**
 * Unlike the entitled-home variant, this never resumes alarm scheduling.
 */
internal suspend fun sceneActiveReconcile(container: AppContainer) {
    // 1) Refresh the cached permission snapshot.
    container.permissionsStatusStore.refresh()
    // 2) Reconcile permission loss with the mission state.
    container.missionPermissionGuard.reconcile(ReconcileReason.SCENE_ACTIVE)
}
