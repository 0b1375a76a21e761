/*
 * Gives composables access to objects held by the application's dependency container: each helper
 * reads LocalContext, takes its application context, casts it to PushClockApplication and returns
 * one property of that application's container. No remember call is used, so each call re-reads
 * the property on every recomposition; if the application context is not a PushClockApplication,
 * the cast throws ClassCastException.
 */
package com.galveno.pushclock.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.audio.SoundDurationStore
import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.backend.AccountService
import com.galveno.pushclock.backend.BackupSyncService
import com.galveno.pushclock.data.AlarmStore
import com.galveno.pushclock.data.CompletionStore
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.health.HealthConnectManager
import com.galveno.pushclock.permissions.MissionPermissionGuard
import com.galveno.pushclock.permissions.PermissionsStatusStore
import com.galveno.pushclock.weather.WeatherStore

/** Returns the application's dependency container. */
@Composable
fun rememberContainer(): AppContainer =
    (LocalContext.current.applicationContext as PushClockApplication).container

/** Returns the application-scoped AlarmStore. */
@Composable
fun rememberAlarmStore(): AlarmStore = rememberContainer().alarmStore

/**
 * Goes through rememberContainer, so it fails the same way when that cast fails; the property's
 * value is returned unchanged.
 */
@Composable
fun rememberSoundPreviewManager(): SoundPreviewManager = rememberContainer().soundPreviewManager

@Composable
fun rememberSoundDurationStore(): SoundDurationStore = rememberContainer().soundDurationStore

@Composable
fun rememberCompletionStore(): CompletionStore = rememberContainer().completionStore

@Composable
fun rememberHealthConnectManager(): HealthConnectManager = rememberContainer().healthConnectManager

@Composable
fun rememberWeatherStore(): WeatherStore = rememberContainer().weatherStore

@Composable
fun rememberPermissionsStore(): PermissionsStatusStore = rememberContainer().permissionsStatusStore

@Composable
fun rememberPermissionGuard(): MissionPermissionGuard = rememberContainer().missionPermissionGuard

@Composable
fun rememberAccountService(): AccountService = rememberContainer().accountService

/**
 * Reads backupSyncService from the container; like the other helpers here, it adds no caching of
 * its own.
 */
@Composable
fun rememberBackupSync(): BackupSyncService = rememberContainer().backupSyncService
