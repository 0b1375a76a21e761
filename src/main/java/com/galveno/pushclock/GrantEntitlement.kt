/*
 * Persists the entitled flag as true; onboarding state is left untouched.
 */
package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer

internal suspend fun grantEntitlement(container: AppContainer) {
    container.appPrefs.setEntitled(true)
}
