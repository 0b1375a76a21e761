package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.health.HealthConnectManager

/**
 * Suspends until the seven-day refresh finishes, so it must run inside a coroutine.
 */
private suspend fun refreshSleepData(manager: HealthConnectManager) { manager.refreshLast7Days() }
