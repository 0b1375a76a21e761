/*
 * Runs a reconcile with the DEV reason on the mission permission guard, then toasts how many ids
 * that call disabled and how many auto-disabled ids the guard holds.
 */
package com.galveno.pushclock.ui.dev

import android.content.Context
import android.widget.Toast
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.permissions.ReconcileReason

internal class ReconcileAction(
    private val container: AppContainer,
    private val context: Context,
) {
    suspend operator fun invoke() {
        val disabled = container.missionPermissionGuard.reconcile(ReconcileReason.DEV)
        // Read only after reconcile has returned.
        val held = container.missionPermissionGuard.autoDisabledIds.value.size
        Toast.makeText(
            context,
            "Reconcile: ${disabled.size} disabled · $held held",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
