/*
 * Pushes the given entitlement flag into the mission permission guard's state.
 */
package com.galveno.pushclock

import com.galveno.pushclock.di.AppContainer

internal fun applyEntitlement(container: AppContainer, entitled: Boolean) {
    container.missionPermissionGuard.isEntitled.value = entitled
}
