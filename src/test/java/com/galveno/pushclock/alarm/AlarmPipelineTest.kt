/*
 * Drives the alarm path through Robolectric shadows the way the system would. Alarms saved in the
 * store get AlarmManager entries, and firing one starts AlarmService through a receiver. The
 * service rings and opens AlarmActivity, whose missions or dismiss button end the ring. The armed
 * helper finds an alarm's AlarmManager entry by the id extra in its PendingIntent.
 * ShadowMediaPlayer is configured before each test and reset after it, so the service's player can
 * be inspected. Asynchronous store and receiver work is awaited with waitFor or by idling the main
 * looper.
 */
package com.galveno.pushclock.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.MissionConfig
import com.galveno.pushclock.data.ALARMS_KEY
import com.galveno.pushclock.data.alarmDataStore
import com.galveno.pushclock.backend.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

/** The alarm pipeline as the system drives it: store -> AlarmManager -> receiver -> service -> alarm screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AlarmPipelineTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Stored when the test instance is built, which JUnit does once per test method.
     */
    private val app = ApplicationProvider.getApplicationContext<PushClockApplication>()
    private val container get() = app.container
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    /**
     * Collects every MediaPlayer created during the test, through the listener set in setUp.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        // Every data source reports a 60 000 ms duration and no preparation delay, so whichever
        // sound the service picks can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun tearDown() = ShadowMediaPlayer.resetStaticState()

    /** The AlarmManager entry armed for [alarm], or null. */
    private fun armed(alarm: Alarm): ShadowAlarmManager.ScheduledAlarm? =
        shadowOf(alarmManager).scheduledAlarms.firstOrNull {
            // Matches on the alarm id extra only; when several entries share that id, the first
            // one listed is returned.
            shadowOf(it.operation).savedIntent.getStringExtra(AlarmConstants.EXTRA_ALARM_ID) == alarm.id
        }

    @Test
    fun savedAlarmIsStoredSurvivesRestartAndIsArmedAtItsNextOccurrence() {
        // A one-time alarm, since repeatDays is empty, with one math mission.
        val alarm = Alarm(name = "Gym", hour = 6, minute = 45, repeatDays = emptySet(), missions = listOf(MissionConfig(dismissMethodId = "math")))
        container.alarmStore.upsert(alarm)

        val entry = armed(alarm)
        // A non-null alarmClockInfo shows the entry was set with setAlarmClock.
        assertNotNull("armed with setAlarmClock", entry?.alarmClockInfo)
        assertEquals(alarm.nextFireTimeMillis(), entry!!.triggerAtTime)

        // A new container over the same files: the alarm is loaded back from disk.
        waitFor { runBlocking { app.alarmDataStore.data.first()[ALARMS_KEY] }?.contains(alarm.id) == true }
        // Built only after the DataStore holds the id, since the store writes asynchronously; the
        // new container reads the same files the first one wrote.
        val restarted = AppContainer(app)
        runBlocking { restarted.alarmStore.awaitLoaded() }
        assertEquals(alarm, restarted.alarmStore.byId(alarm.id))

        // Disabling and then enabling must cancel the entry and then re-arm it at the same next
        // occurrence.
        container.alarmStore.setEnabled(alarm.id, false)
        assertNull("disabling cancels", armed(alarm))
        container.alarmStore.setEnabled(alarm.id, true)
        assertEquals(alarm.nextFireTimeMillis(), armed(alarm)?.triggerAtTime)
    }

    @Test
    fun bootBroadcastReArmsTheEnabledAlarms() {
        val alarm = Alarm(name = "Run", hour = 7, minute = 10, repeatDays = emptySet())
        val off = Alarm(name = "Off", hour = 8, minute = 0, isEnabled = false)
        container.alarmStore.upsert(alarm)
        container.alarmStore.upsert(off)
        // A reboot leaves AlarmManager empty; the system then sends the boot broadcast.
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation) }
        // Sent as the system would send it; the re-arming happens in the background, hence the
        // waitFor.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { armed(alarm) != null }
        assertEquals(alarm.nextFireTimeMillis(), armed(alarm)!!.triggerAtTime)
        assertNull(armed(off))
    }

    @Test
    fun firedAlarmStartsTheServiceThatRingsAndOpensTheAlarmScreen() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Alarm volume starts at 0, so the check below shows the volume lock raised it to at least
        // its floor.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        // once has no repeat days and a named sound; daily keeps the defaults, which repeat.
        val once = Alarm(name = "Once", repeatDays = emptySet(), sound = AlarmSound("Alarm Clock Old Ringtone"))
        val daily = Alarm(name = "Daily")
        container.alarmStore.upsert(once)
        container.alarmStore.upsert(daily)

        // Fires the armed PendingIntent as AlarmManager would at trigger time; idling the main
        // looper delivers the broadcast to its receiver.
        armed(once)!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(AlarmService::class.java.name, start.component?.className)
        assertEquals(AlarmConstants.ACTION_START, start.action)

        // Builds the service from that intent and runs onStartCommand with flags 0 and start id 1.
        val controller = Robolectric.buildService(AlarmService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(AlarmConstants.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The full-screen intent opens AlarmActivity for the alarm that fired.
        val fullScreen = shadowOf(notification.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, fullScreen.component?.className)
        assertEquals(once.id, fullScreen.getStringExtra(AlarmConstants.EXTRA_ALARM_ID))

        // single() fails unless exactly one player was created during the ring.
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        val vibrator = shadowOf(app.getSystemService(android.os.VibratorManager::class.java).defaultVibrator)
        assertTrue(vibrator.isVibrating)
        // Repeat index 0 means the vibration pattern loops from its start until cancelled,
        // matching the looping sound.
        assertEquals(0, vibrator.repeat)
        assertTrue(container.alarmVolumeLock.isEngaged)
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) >= container.alarmVolumeLock.floorIndex)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, opened.component?.className)

        // The store handled the fire: the one-time alarm is off, the repeating one stays armed.
        waitFor { container.alarmStore.byId(once.id)?.isEnabled == false }
        assertNull(armed(once))
        // Fires the repeating alarm: idle, wait 300 ms for background store work, then idle again
        // so whatever that work posted to the main thread also runs.
        armed(daily)!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(container.alarmStore.byId(daily.id)!!.isEnabled)
        assertEquals(daily.nextFireTimeMillis(), armed(daily)?.triggerAtTime)

        // Dismiss is delivered straight to onStartCommand with start id 2, as a later command to
        // the running service.
        service.onStartCommand(Intent(AlarmConstants.ACTION_DISMISS), 0, 2)
        assertFalse(player.isPlaying)
        assertFalse(container.alarmVolumeLock.isEngaged)
    }

    private fun alarmIntent(alarm: Alarm) = Intent(app, AlarmActivity::class.java)
        .putExtra(AlarmConstants.EXTRA_ALARM_LABEL, alarm.name)
        .putExtra(AlarmConstants.EXTRA_ALARM_ID, alarm.id)

    /**
     * Matches a node whose text list has an entry fully matching regex; the prompt pattern below
     * uses the typographic − and × signs, as in "12 × 3".
     */
    private fun hasPrompt(regex: Regex) = SemanticsMatcher("math prompt") { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { regex.matches(it.text) }
    }

    @Test
    fun missionAlarmShowsItsMissionsInOrderRingsAgainWhenLeftAndResumesAtTheStepReached() {
        // With mission recording on, the screen capture keeps Compose busy for good: the test runs without it.
        runBlocking { container.appPrefs.setMissionRecordingEnabled(false) }
        val alarm = Alarm(name = "Two sums", missions = listOf(MissionConfig(dismissMethodId = "math"), MissionConfig(dismissMethodId = "math")))
        container.alarmStore.upsert(alarm)

        ActivityScenario.launch<AlarmActivity>(alarmIntent(alarm)).use { scenario ->
            // A fresh ring opens on the mission preview, then the first mission.
            compose.onNodeWithText("Mission 1 of 2").assertExists()
            compose.onNodeWithText("Start Mission").performClick()
            compose.onNode(hasPrompt(Regex("""\d+ [+−×] \d+"""))).assertExists()

            // Leaving the unfinished mission re-rings the alarm shortly.
            scenario.moveToState(Lifecycle.State.CREATED)
            // The entry found for the alarm is the re-ring one, flagged with EXTRA_IS_RERING and
            // due within a second.
            val reRing = armed(alarm)!!
            assertTrue(shadowOf(reRing.operation).savedIntent.getBooleanExtra(AlarmConstants.EXTRA_IS_RERING, false))
            assertTrue(reRing.triggerAtTime - System.currentTimeMillis() in 0..1_000)
        }

        // The step reached (stored by onMissionAdvance) is where the re-rung screen resumes, without the preview.
        container.alarmStore.setMissionProgress(alarm.id, 1)
        ActivityScenario.launch<AlarmActivity>(alarmIntent(alarm)).use {
            compose.onNodeWithText("Mission 2 of 2").assertExists()
            compose.onNode(hasPrompt(Regex("""\d+ [+−×] \d+"""))).assertExists()
        }
    }

    @Test
    fun plainAlarmShowsClockAndDismissWhichStopsTheRing() {
        val alarm = Alarm(name = "Nap over", requiresMission = false)
        container.alarmStore.upsert(alarm)
        ActivityScenario.launch<AlarmActivity>(alarmIntent(alarm)).use { scenario ->
            lateinit var activity: AlarmActivity
            // The activity is captured so isFinishing can be checked after the dismiss tap.
            scenario.onActivity { activity = it }
            compose.onNodeWithText("Nap over").assertExists()
            // A clock in HH:MM:SS form, e.g. 06:45:00.
            compose.onNode(SemanticsMatcher("clock") { n ->
                n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("""\d\d:\d\d:\d\d""").matches(it.text) }
            }).assertExists()
            compose.onNodeWithText("Dismiss").performClick()
            compose.waitForIdle()
            // The dismiss tap sends ACTION_DISMISS to the service and finishes the screen.
            assertEquals(AlarmConstants.ACTION_DISMISS, shadowOf(app).nextStartedService.action)
            assertTrue(activity.isFinishing)
        }
        // The armed entry is still the alarm's regular next occurrence, so dismissing scheduled no
        // re-ring in its place.
        assertEquals("no re-ring", alarm.nextFireTimeMillis(), armed(alarm)?.triggerAtTime)
    }

    @Test
    fun permissionGuardDisablesAlarmsWhoseMissionLostItsPermissionAndRestoresThem() {
        // A push-ups mission, which the guard ties to the camera permission.
        val camera = Alarm(name = "Push-ups", missions = listOf(MissionConfig(dismissMethodId = "pushups")))
        val math = Alarm(name = "Sums", missions = listOf(MissionConfig(dismissMethodId = "math")))
        container.alarmStore.upsert(camera)
        container.alarmStore.upsert(math)
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // The permission is both denied and recorded as asked before the guard runs.
        container.permissionsStatusStore.markAsked(Manifest.permission.CAMERA)
        val guard = container.missionPermissionGuard
        runBlocking {
            container.syncEntitlement(true)
            guard.refreshGuard()
        }
        // Only the camera alarm is disabled, cancelled in AlarmManager and listed in
        // autoDisabledIds; the math alarm is untouched.
        assertFalse(container.alarmStore.byId(camera.id)!!.isEnabled)
        assertNull(armed(camera))
        assertTrue(container.alarmStore.byId(math.id)!!.isEnabled)
        assertTrue(camera.id in guard.autoDisabledIds.value && math.id !in guard.autoDisabledIds.value)

        // Granting the permission and refreshing again re-enables the camera alarm, re-arms it and
        // removes it from autoDisabledIds.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        runBlocking { guard.refreshGuard() }
        assertTrue(container.alarmStore.byId(camera.id)!!.isEnabled)
        assertNotNull(armed(camera))
        assertFalse(camera.id in guard.autoDisabledIds.value)
    }
}
