/*
 * Bootstraps the account first, then restores and syncs backups only when authenticated
 * afterwards.
 */
package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer

internal suspend fun bootstrapAndRestore(container: AppContainer) {
    container.accountService.bootstrap()
    if (container.accountService.isAuthenticated.value) {
        container.backupSyncService.restoreAndSync()
    }
}
