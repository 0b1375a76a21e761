package com.galveno.pushclock.ui.screens.settings

import com.galveno.pushclock.permissions.MissionPermissionGuard
import com.galveno.pushclock.permissions.ReconcileReason

/** Reconciles mission permissions on behalf of the permissions sheet. */
internal suspend fun reconcilePermissions(guard: MissionPermissionGuard) {
    // Suspends the caller until reconcile returns; the reason is fixed here.
    guard.reconcile(ReconcileReason.PERMISSIONS_SHEET)
}
