/*
 * Builds the app's shared stores and services from one Context and wires their callbacks so a
 * change in one store reaches the others. Alarm edits schedule a backup push, refresh pending wake
 * events, reschedule reminders and republish widgets. Recorded completions schedule a push and
 * republish widgets. Sign-in runs restore, squad refresh and a wake-event push on an IO scope. A
 * lazy bootstrap job runs only once startBootstrap or awaitBootstrap is called. The suspend
 * methods hand lifecycle work to top-level functions that receive this container.
 */
package com.galveno.pushclock.di

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.galveno.pushclock.alarm.ActiveAlarmManager
import com.galveno.pushclock.alarm.AlarmVolumeLock
import com.galveno.pushclock.alarm.LiveAlarmVolumeControl
import com.galveno.pushclock.appblock.AppBlockStore
import com.galveno.pushclock.applyEntitlement
import com.galveno.pushclock.audio.SoundDurationStore
import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.backend.AccountService
import com.galveno.pushclock.backend.BackupSyncService
import com.galveno.pushclock.backend.ProfileService
import com.galveno.pushclock.billing.SuperwallManager
import com.galveno.pushclock.bootstrapAndRestore
import com.galveno.pushclock.clearPendingAccount
import com.galveno.pushclock.data.AchievementUnlockManager
import com.galveno.pushclock.data.AlarmStore
import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.data.BackupPassthroughStore
import com.galveno.pushclock.data.CompletionStore
import com.galveno.pushclock.data.CustomSoundStore
import com.galveno.pushclock.health.HealthConnectManager
import com.galveno.pushclock.permissions.MissionPermissionGuard
import com.galveno.pushclock.permissions.PermissionsStatusStore
import com.galveno.pushclock.paywallIfNotEntitled
import com.galveno.pushclock.reminders.ReminderScheduler
import com.galveno.pushclock.sceneActiveReconcile
import com.galveno.pushclock.scheduleTrialNudges
import com.galveno.pushclock.squads.SquadService
import com.galveno.pushclock.squads.WakeEventRecorder
import com.galveno.pushclock.squads.WakeEventSyncService
import com.galveno.pushclock.sweepAndRefreshWakeEvents
import com.galveno.pushclock.weather.WeatherStore
import com.galveno.pushclock.widget.NextAlarmPublisher
import com.galveno.pushclock.widget.StreakSharedStore
import com.galveno.pushclock.widget.WidgetUpdater

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AppContainer(private val appContext: Context) {
    /**
     * Each service takes only properties declared above it, so keep that order when adding or
     * moving a dependency.
     */
    val alarmStore = AlarmStore(appContext)
    val customSoundStore = CustomSoundStore(appContext)
    val soundPreviewManager = SoundPreviewManager(appContext)
    val soundDurationStore = SoundDurationStore()
    val appPrefs = AppPrefs(appContext)
    val achievementUnlockManager =
        AchievementUnlockManager()
    /**
     * Each item the completion store emits goes to the unlock manager's queue. The manager is
     * declared just above, so it exists before the lambda can run.
     */
    val completionStore = CompletionStore(appContext) { achievementUnlockManager.enqueue(it) }
    val reminderScheduler =
        ReminderScheduler(appContext, appPrefs)
    val appBlockStore = AppBlockStore(appContext)
    val healthConnectManager =
        HealthConnectManager(appContext)
    val weatherStore = WeatherStore(appContext)
    /**
     * The clock is elapsedRealtime, which counts from boot and ignores wall-clock changes.
     */
    val alarmVolumeLock = AlarmVolumeLock(
        control = LiveAlarmVolumeControl(appContext),
        nowMs = { SystemClock.elapsedRealtime() },
        log = { message -> Log.i("AlarmVolumeLock", message) },
    )
    val permissionsStatusStore = PermissionsStatusStore(appContext)
    val activeAlarmManager = ActiveAlarmManager()
    val missionPermissionGuard = MissionPermissionGuard(
        context = appContext,
        alarmStore = alarmStore,
        permissions = permissionsStatusStore,
        activeAlarm = activeAlarmManager,
    )
    val accountService = AccountService(appContext)
    val profileService = ProfileService(accountService)
    val backupPassthroughStore = BackupPassthroughStore(appContext)
    val backupSyncService =
        BackupSyncService(
            appContext,
            accountService,
            alarmStore,
            completionStore,
            appPrefs,
            backupPassthroughStore,
        )
    val wakeEventRecorder = WakeEventRecorder(appContext)
    val wakeEventSyncService = WakeEventSyncService(appContext, accountService, wakeEventRecorder)
    val squadService = SquadService(accountService, wakeEventSyncService, appPrefs)
    /**
     * SupervisorJob keeps one failed sync coroutine from cancelling the others that share this
     * scope.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The launch bootstrap: account bootstrap, then a restore when signed in. Started once by
     * PushClockApplication ([startBootstrap]); [awaitBootstrap] waits for it.
     */
    private val bootstrapJob = syncScope.launch(start = CoroutineStart.LAZY) { bootstrapAndRestore(this@AppContainer) }

    /**
     * This block runs after every property above is initialized, so every service it wires already
     * exists.
     */
    init {
        // Every alarm mutation runs these four steps in order. The wake-event refresh reads the
        // store's current alarm list at call time.
        alarmStore.onMutated = {
            backupSyncService.schedulePush()
            wakeEventRecorder.refreshPending(alarmStore.alarms.value)
            reminderScheduler.reschedule()
            publishWidgets()
        }
        wakeEventRecorder.onMutation = wakeEventSyncService::schedulePush
        // The active alarm id is read from the manager each time the provider is called, not
        // copied once.
        alarmStore.activeAlarmIdProvider = { activeAlarmManager.activeAlarmId.value }
        completionStore.onCompletionRecorded = {
            backupSyncService.schedulePush()
            publishWidgets()
        }
        // The callback only launches and returns. Inside the coroutine, restore finishes before
        // the squad refresh and wake-event push start.
        accountService.onSignedIn = {
            syncScope.launch {
                backupSyncService.restoreAndSync()
                squadService.refresh()
                wakeEventSyncService.schedulePush()
            }
        }
        accountService.onSignedOut = {
            backupSyncService.clearLocalSyncState()
            squadService.refresh()
        }
        // The stored referral code selects the paywall's placement, from the start and whenever it is stored.
        syncScope.launch { appPrefs.referralCode.collect { SuperwallManager.referralCode = it } }
        // Publishes once at startup so widgets show stored state before any mutation happens.
        publishWidgets()
    }

    fun startBootstrap() {
        // A lazy job starts only on the first call; later calls do nothing.
        bootstrapJob.start()
    }

    suspend fun awaitBootstrap() {
        // Join starts the lazy job if it has not started yet, then suspends until it completes.
        bootstrapJob.join()
    }

    /**
     * Pushes the combined entitlement into the app state: the permission guard's gate, the trial
     * nudges, and for an onboarded user without access the paywall with alarm scheduling suspended.
     * The stored snapshot is checked too, so the first frames before the stored flags load (entitled
     * still false) never suspend a paying user's alarms.
     */
    suspend fun syncEntitlement(entitled: Boolean) {
        applyEntitlement(this, entitled)
        val onboarded = appPrefs.onboardingCompleted.first()
        // first() takes the flow's current value and stops collecting.
        val swStatus = SuperwallManager.subscriptionStatus.first()
        scheduleTrialNudges(this, entitled, onboarded, swStatus)
        // For example, with onboarded true and entitled false, the paywall shows only if the
        // stored snapshot is also false. A true snapshot skips it.
        if (onboarded && !entitled && !appPrefs.entitledSnapshot()) paywallIfNotEntitled(this, swStatus)
    }

    /** Called when the account-creation sheet closes: the offer is no longer pending. */
    suspend fun trimPeriodStorageAfterAction() {
        clearPendingAccount(this)
    }

    suspend fun signOutAccount() {
        accountService.signOut()
    }

    /** Return from background: permission reconcile, wake-event sweep, then a restore when signed in. */
    suspend fun withRestoreOnBackgroundResume() {
        // Permissions are reconciled first, then wake events are swept, and restore runs last.
        sceneActiveReconcile(this)
        sweepAndRefreshWakeEvents(this)
        backupSyncService.restoreAndSync()
    }

    fun syncWidgetsInBackground() {
        // Unlike publishWidgets, this refreshes every widget right away, without waiting for the
        // stores to load or checking for changes.
        WidgetUpdater.refreshAll(appContext)
    }

    fun publishWidgets() {
        syncScope.launch {
            // Waiting for the load keeps an empty, not-yet-loaded alarm list from being published.
            alarmStore.awaitLoaded()
            if (
                NextAlarmPublisher.publish(
                    context = appContext,
                    alarms = alarmStore.alarms.value,
                )
            ) {
                // The next-alarm widget refreshes only when publish returns true.
                WidgetUpdater.refreshNextAlarm(appContext)
            }
            completionStore.awaitLoaded()
            val streak = completionStore.currentStreak()
            // Writes and refreshes only when the streak changed. For example, a stored 3 and a
            // current 4 writes 4 and refreshes; if both are 4, nothing happens. Each call launches
            // its own coroutine, so several calls can run at once.
            if (streak != StreakSharedStore.read(appContext)) {
                StreakSharedStore.write(appContext, streak)
                WidgetUpdater.refreshStreak(appContext)
            }
        }
    }
}
