/*
 * Clears the pending-account-creation flag held in the container's app preferences.
 */
package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer

internal suspend fun clearPendingAccount(container: AppContainer) {
    container.appPrefs.setPendingAccountCreation(false)
}
