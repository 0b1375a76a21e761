package com.galveno.pushclock.alarm

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.analytics.AnalyticsEvent
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.MissionConfig
import com.galveno.pushclock.permissions.ReconcileReason
import com.galveno.pushclock.ui.mission.MissionFlow
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.PushClockTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

@Composable
fun PlainAlarmScreen(label: String, onDismiss: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = nowClock(),
                style = AppType.stat(64.sp),
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(8.dp))
            Text(label, style = AppType.heading, textAlign = TextAlign.Center)
            Spacer(Modifier.height(48.dp))
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(tr("Dismiss"))
            }
        }
    }
}

@Composable
private fun nowClock(): String {
    // remember keeps the text across recompositions, and the loop below refreshes it.
    val now = remember { mutableStateOf(formatNow()) }
    // Starts once when the screen enters composition and is cancelled when it leaves, which ends
    // the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            now.value = formatNow()
            // The timer is not aligned to second boundaries, so the shown seconds can trail the
            // wall clock by up to about a second.
            kotlinx.coroutines.delay(1_000)
        }
    }
    return now.value
}

/**
 * 24-hour pattern, for example 07:05:09. A new formatter is built on every tick.
 */
private fun formatNow(): String =
    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

/**
 * The full-screen alarm UI. Turns the screen on and shows over the keyguard
 * (`setShowWhenLocked`/`setTurnScreenOn` + `FLAG_KEEP_SCREEN_ON`).
 *
 * For a mission-gated alarm it drives [com.galveno.pushclock.ui.mission.MissionFlow] over the alarm's
 * missions; an alarm without a mission, or a launch without an alarm id, gets the plain alarm screen.
 *
 * - **Mission done** → [onMissionSucceeded] records the completion and stops `AlarmService`.
 * - **Volume lock** → while [AlarmVolumeLock] is engaged, volume keys can't take the alarm stream below
 *   its floor ([dispatchKeyEvent]).
 * - **Leaving an unfinished mission** → the alarm re-rings (see [onStop]); after a permission detour the
 *   re-ring waits [PERMISSION_DETOUR_RERING_DELAY_MS].
 */
class AlarmActivity : ComponentActivity() {
    private var alarmId: String? = null

    /** Set once the alarm is dismissed, so [onStop] can tell leaving the screen from a genuine dismissal. */
    private var completed = false

    /** The mission step to resume at, read from the stored mission progress; `0` for fresh or
     * alarm-less launches. */
    private var startIndex = 0

    /** Whether the owning alarm is mission-gated; checked by [onNewIntent] and [onStop]. */
    private var requiresMission = true

    /** The owning alarm's name, falling back to the intent label. */
    private var alarmName = "Alarm"

    /** The owning alarm's missions; a missing or empty list gets a single default [MissionConfig] so the
     * flow always has at least one mission. */
    private var missions: List<MissionConfig> = listOf(MissionConfig())

    /**
     * Never throws, because `missions` always holds at least one entry.
     */
    private val primaryMethodId: String
        get() = missions.first().dismissMethodId

    /** The dismissal method of the step currently on screen. */
    private var currentMethodId: String = "pushups"

    /** Epoch millis when the alarm screen came up; the fallback start of the response time. */
    private val firedAtMs = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showWhenLockedAndTurnScreenOn()
        // Hardware volume keys adjust the alarm stream.
        volumeControlStream = AudioManager.STREAM_ALARM

        val intentLabel = intent.getStringExtra("extra_alarm_label") ?: "Alarm"
        this.alarmId = intent.getStringExtra("extra_alarm_id")

        val app = application as PushClockApplication
        val container = app.container

        // On a cold start (the alarm woke the process) the stored alarms may still be loading.
        if (alarmId != null) runBlocking { container.alarmStore.awaitLoaded() }
        val alarm = alarmId?.let { container.alarmStore.byId(it) }
        alarmName = alarm?.name ?: intentLabel

        // A null alarmId (direct launch) gets the plain screen, as does an alarm without a mission.
        val requiresMission = alarm?.requiresMission != false
        this.requiresMission = requiresMission
        val requiresMissionFlow = alarmId != null && requiresMission

        val merged = alarm?.missions?.takeIf { it.isNotEmpty() } ?: listOf(MissionConfig())
        missions = merged

        // Resume at the stored mission step; a stored step past the end resolves to the final step.
        startIndex = (alarmId?.let { container.alarmStore.missionProgress(it) } ?: 0)
            .coerceIn(0, missions.lastIndex)
        // Seeded from the resumed step, so ALARM_ENGAGED reports the method actually on screen.
        currentMethodId = missions[startIndex].dismissMethodId

        // AnalyticsEvent.ALARM_ENGAGED once per fresh launch of a mission alarm.
        if (requiresMissionFlow && savedInstanceState == null) {
            trackEngaged(intent.getBooleanExtra("extra_is_rering", false))
        }

        val appPrefs = app.container.appPrefs
        // Paired with `end(alarmId)` in `onDestroy`; both take the id as-is, even when it is null.
        container.activeAlarmManager.begin(alarmId)

        setContent {
            // Exposes the live owning-alarm id to the mission screens.
            CompositionLocalProvider(LocalLiveAlarmId provides alarmId) {
                PushClockTheme {
                    val devModeState = appPrefs.devShowSkipButton.collectAsStateWithLifecycle(initialValue = true)
                    // With the mission alarm sound turned off, the alert is paused once a mission is on screen.
                    val missionAlarmSoundState = appPrefs.missionAlarmSoundEnabled
                        .collectAsStateWithLifecycle(initialValue = true)
                    // The "Mission recording" setting: the missions are recorded for the replay.
                    val missionRecordingState = appPrefs.missionRecordingEnabled
                        .collectAsStateWithLifecycle(initialValue = true)
                    // Streak and week statuses are recomputed whenever the completions change.
                    val completionStore = container.completionStore
                    val completionsState = completionStore.completions
                        .collectAsStateWithLifecycle()
                    if (!requiresMissionFlow) {
                        PlainAlarmScreen(label = tr(alarmName), onDismiss = ::dismissWithoutMission)
                    } else {
                        // Keyed on the completions value, so streak and week statuses are
                        // recomputed only when completions change, not on every recomposition.
                        val currentStreak = remember(completionsState.value) { completionStore.currentStreak() }
                        val weekStatuses = remember(completionsState.value) { completionStore.weekStatuses() }
                        // The mission is on screen while the activity is started: with the mission
                        // alarm sound turned off the ring pauses then, and resumes when an
                        // unfinished mission leaves the screen.
                        LifecycleStartEffect(missionAlarmSoundState.value) {
                            // Pause the ring only when the mission alarm sound is turned off.
                            val pause = !missionAlarmSoundState.value
                            if (pause) pauseAlarmService()
                            onStopOrDispose { if (pause && !completed) resumeAlarmService() }
                        }
                        MissionFlow(
                            missions = missions,
                            streak = currentStreak,
                            weekStatuses = weekStatuses,
                            consumePendingAchievement = { container.achievementUnlockManager.consume() },
                            onFinished = ::finishDismissal,
                            // The final mission reports its solve time; without one the time since
                            // the alarm screen came up is recorded.
                            onSucceeded = { elapsedMs -> if (elapsedMs != null) onMissionSucceeded(elapsedMs) else onMissionSucceeded() },
                            onMissionAdvance = ::onMissionAdvance,
                            startIndex = startIndex,
                            // Shown before the first mission of a fresh ring only (startIndex 0).
                            showStartGate = true,
                            recordMissions = missionRecordingState.value,
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later `intent` reads see the latest extras.
        setIntent(intent)
        // `alarmId` and `requiresMission` still come from the first launch. A new intent doesn't
        // reload the alarm.
        if (alarmId != null && !completed && requiresMission) {
            trackEngaged(intent.getBooleanExtra("extra_is_rering", false))
        }
    }

    /**
     * AnalyticsEvent.ALARM_ENGAGED for the owning alarm, fired when the mission flow opens.
     */
    private fun trackEngaged(isReRing: Boolean) {
        val id = alarmId ?: return
        AnalyticsService.shared.track(
            AnalyticsEvent.ALARM_ENGAGED,
            mapOf(
                "original_alarm_id" to id,
                "alarm_id" to id,
                "alarm_name" to alarmName,
                "engagement_type" to "start_dismissal",
                "dismissal_method" to currentMethodId,
                "mission_count" to missions.size,
                "is_rering" to isReRing.toString(),
            ),
        )
    }

    private fun showWhenLockedAndTurnScreenOn() {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * While [com.galveno.pushclock.alarm.AlarmVolumeLock] is engaged, swallow volume-down presses that
     * would leave the alarm stream below the floor, and the mute key. Volume up and other keys are
     * untouched.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val lock = (application as PushClockApplication).container.alarmVolumeLock
        // The lock is read on every key event, so engaging or releasing it mid-alarm takes effect
        // on the next press.
        if (!lock.isEngaged) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val am = getSystemService(AudioManager::class.java)
                val current = am.getStreamVolume(AudioManager.STREAM_ALARM)
                // Returning true consumes the key, so the system never lowers the volume. With a
                // floor of 3, a press at volume 3 is swallowed (2 < 3), while a press at 4 goes
                // through and lands on 3.
                if (current - 1 < lock.floorIndex) return true
            }

            KeyEvent.KEYCODE_VOLUME_MUTE -> return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Advance a multi-step alarm: persist the progress so a restart resumes at the next step, and track
     * that step's dismissal method.
     */
    private fun onMissionAdvance(nextIndex: Int) {
        alarmId?.let {
            (application as PushClockApplication).container.alarmStore.setMissionProgress(it, nextIndex)
        }
        // An index past the end keeps the previous method rather than failing.
        currentMethodId = missions.getOrNull(nextIndex)?.dismissMethodId ?: currentMethodId
    }

    /**
     * Records the completed mission once ([completed] guards) and stops the ring. [elapsedMs] defaults to
     * the time since the alarm screen came up.
     */
    private fun onMissionSucceeded(
        elapsedMs: Long = System.currentTimeMillis() - firedAtMs,
    ) {
        // The guard makes repeat calls no-ops, so the completion is recorded, and the service
        // dismissed, once.
        if (completed) return
        completed = true
        alarmId?.let {
            // Reps are reported for the last mission in the list.
            val repsCompleted = repsCompletedFor(missions.last())
            AnalyticsService.shared.track(
                AnalyticsEvent.MISSION_COMPLETED,
                mapOf(
                    "reps_completed" to repsCompleted,
                    "dismissal_method" to primaryMethodId,
                    "mission_type" to primaryMethodId,
                    "response_time_seconds" to elapsedMs / 1000.0,
                    "mission_count" to missions.size,
                    "dismissal_methods" to missions.joinToString(",") { it.dismissMethodId },
                ),
            )
            // track() only enqueues; send the completion right away.
            AnalyticsService.shared.flush()
            val app = application as PushClockApplication
            app.container.completionStore
                .recordCompletion(primaryMethodId, elapsedMs / 1000.0, repsCompleted)
            app.container.appBlockStore.markAlarmDismissed()
            app.container.wakeEventRecorder.recordOutcome(
                originalAlarmId = it,
                missionType = primaryMethodId,
                reps = repsCompleted.takeIf { it > 0 },
            )
            val store = app.container.alarmStore
            // Mission complete: the next ring starts from step 0 and no re-ring is pending.
            alarmId?.let { store.clearMissionProgress(it) }
            alarmId?.let { store.cancelPendingReRing(it) }
            // A dismissed wake-up check retires; an alarm with the wake-up check enabled books one.
            val wakeUpCheck = alarmId?.let(store::byId)
            // The alarm is re-read after its progress and re-ring are cleared. A null result from
            // an unknown id does neither.
            if (wakeUpCheck?.isWakeUpCheck == true) {
                alarmId?.let(store::retireWakeUpCheck)
            } else if (wakeUpCheck?.wakeUpCheckEnabled == true) {
                alarmId?.let(store::bookWakeUpCheck)
            }
        }
        // Stop the ring service.
        stopAlarmService()
    }

    /**
     * Rep count for a MISSION_COMPLETED event: for rep-counting methods the mission's `repGoal`, or the
     * method's default goal, at least 1. Other methods report 0.
     */
    private fun repsCompletedFor(mission: MissionConfig): Int = if (mission.dismissMethodId in REP_COUNTING_METHODS) {
        val goal = mission.repGoal ?: DismissMethods.byId(mission.dismissMethodId).defaultRepGoal
        // Keeps the reported count positive: a `repGoal` of 0 reports 1.
        goal.coerceAtLeast(1)
    } else {
        0
    }

    // Called by the mission flow once the alarm is dismissed; ends this activity only.
    private fun finishDismissal() {
        // Expects `completed` to be set already by `onMissionSucceeded`; if it isn't, the `onStop`
        // that follows this finish re-rings the alarm.
        finish()
    }

    // Dismisses a plain alarm without a mission: stop the ring and close the screen.
    private fun dismissWithoutMission() {
        if (completed) return
        completed = true
        stopAlarmService()
        finish()
    }

    /** Stop the ring service via its dismiss action. */
    private fun stopAlarmService() {
        // Sent as a start command carrying the DISMISS action, so the service runs its own
        // dismissal handling instead of just being stopped.
        startService(
            Intent(this, AlarmService::class.java)
                .setAction("com.galveno.pushclock.alarm.DISMISS"),
        )
    }

    /** Silence the alert without ending it. */
    private fun pauseAlarmService() {
        startService(
            Intent(this, AlarmService::class.java)
                .setAction("com.galveno.pushclock.alarm.PAUSE_ALERTING"),
        )
    }

    /** Restart the alert paused by [pauseAlarmService]. */
    private fun resumeAlarmService() {
        startService(
            Intent(this, AlarmService::class.java)
                .setAction("com.galveno.pushclock.alarm.RESUME_ALERTING"),
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exit releases the active-alarm claim and reconciles the mission permissions.
        val app = application as PushClockApplication
        val container = app.container
        // Runs on every destroy, including recreation, releasing the claim made in `onCreate`.
        container.activeAlarmManager.end(alarmId)
        container.missionPermissionGuard.reconcileAsync(ReconcileReason.MISSION_CLOSED)
    }

    /**
     * Leaving an unfinished mission alarm re-rings it. After a permission detour (the mark is consumed
     * once) the re-ring is delayed by [PERMISSION_DETOUR_RERING_DELAY_MS]; otherwise the store's default
     * delay applies. An alarm without a mission doesn't re-ring.
     */
    override fun onStop() {
        super.onStop()
        // `finish()` is followed by `onStop`, so every dismissal path must set `completed` before
        // finishing; otherwise a dismissed alarm would be re-rung.
        if (!completed && alarmId != null && requiresMission) {
            val container = (application as PushClockApplication).container
            // The `!!` holds because the check above proves `alarmId` non-null, and `onCreate` is
            // its only writer. The detour mark is consumed here, so only the first stop after a
            // detour gets the longer delay.
            if (container.activeAlarmManager.consumePermissionDetour(alarmId!!)) {
                container.alarmStore.reRing(alarmId!!, PERMISSION_DETOUR_RERING_DELAY_MS)
            } else {
                container.alarmStore.reRing(alarmId!!)
            }
        }
    }

    /**
     * The 60_000 ms delay is 60 seconds.
     */
    private companion object {
        /** Re-ring delay from [onStop] after a permission detour. */
        const val PERMISSION_DETOUR_RERING_DELAY_MS = 60_000L

        /** Methods whose MISSION_COMPLETED reports reps. */
        val REP_COUNTING_METHODS = setOf(
            "pushups",
            "squats",
            "67",
            "jumpingjacks",
            "highknees",
            "steps",
            "shake",
            "situps",
        )
    }
}
