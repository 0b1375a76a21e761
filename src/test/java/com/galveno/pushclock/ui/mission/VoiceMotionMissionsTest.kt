/*
 * Drives the voice and motion dismiss missions end to end under Robolectric. Voice tests make a
 * speech recogniser available, tap the read button and push a result bundle through the latest
 * shadow recogniser. Motion tests register a shadow accelerometer and send it synthetic readings.
 * Progress is checked only through on-screen texts. Before the input that finishes a mission, the
 * compose clock's auto-advance is switched off and idle waits are skipped, because the success
 * screen's looping animations would keep waitForIdle from returning; advanceUntil then moves the
 * clock by hand to the success text.
 */
package com.galveno.pushclock.ui.mission

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.voice.BibleVerses
import com.galveno.pushclock.voice.PhraseMatcher
import com.galveno.pushclock.voice.TongueTwisters
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemClock

/** The voice missions (Robolectric's recogniser delivers the speech) and the motion missions (accelerometer events). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class VoiceMotionMissionsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<PushClockApplication>()
    private val success = "Alarm turned off!"

    /**
     * Grants RECORD_AUDIO and registers a service component whose intent filter answers
     * RecognitionService.SERVICE_INTERFACE, which is how SpeechRecognizer finds a recogniser. The
     * unavailable-screen test grants the microphone but skips this registration.
     */
    private fun micAndRecogniser() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("com.google.android.tts", "com.google.android.RecognitionService")
        // Adds the component only when it is absent, so a repeat call still leaves one service
        // entry.
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** Taps "Tap and Read" and lets the recogniser hear [spoken]. */
    private fun read(spoken: String, last: Boolean = false) {
        compose.waitText("Tap and Read")
        compose.onNodeWithText("Tap and Read").performClick()
        // Waiting for "Stop" confirms listening has begun, so getLatestSpeechRecognizer below has
        // a recogniser to return.
        compose.waitText("Stop")
        // The recogniser reports one candidate, the exact text passed in, under the standard
        // results key.
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(spoken)) }
        // The success screen after the last round loops its animations: the clock then runs by hand.
        if (last) compose.mainClock.autoAdvance = false
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        // Earlier rounds settle normally so the caller can wait for the next round's texts.
        if (!last) compose.waitForIdle()
    }

    @Test
    fun tongueTwisterRefusesAMismatchAndPassesACloseReadingByPhraseMatchersRule() {
        micAndRecogniser()
        compose.hostMission("tonguetwister")
        compose.waitText("TONGUE TWISTER")
        // round is 0-based, so the counter reads round + 1: round 1 shows "2 of 3".
        repeat(3) { round ->
            compose.waitText("${round + 1} of 3")
            // The mission picks its own phrase, so the test finds it by checking which pool entry
            // is on screen.
            val phrase = TongueTwisters.pool.first { compose.shows(it) }
            // Only the first round also sends a wrong reading, which must be refused with the
            // counter still at 1 of 3.
            if (round == 0) {
                read("good morning everyone")
                compose.waitText("Hmm, didn't quite catch it. Try again.")
                compose.onNodeWithText("1 of 3").assertExists()
            }
            // Lower case, no punctuation, and one word dropped from phrases of five words or more.
            val words = PhraseMatcher.tokenize(phrase)
            // For a six-word phrase, drop(1) leaves the last five words. A four-word phrase is
            // read in full.
            val close = (if (words.size >= 5) words.drop(1) else words).joinToString(" ")
            // Checks the test's own input first: if the shortened reading fell below the matcher's
            // threshold, this fails here rather than as a UI timeout.
            assertTrue(PhraseMatcher.coverage(phrase, close) >= PhraseMatcher.ACCEPTANCE_THRESHOLD)
            // last is true only for round 2, the third and final round.
            read(close, last = round == 2)
            // After rounds 0 and 1 the counter must step on; after round 2 the success screen
            // follows instead.
            if (round < 2) compose.waitText("${round + 2} of 3")
        }
        compose.advanceUntil(success)
    }

    @Test
    fun bibleVersePassesWhenTheVerseIsReadAloud() {
        micAndRecogniser()
        compose.hostMission("bibleverse")
        compose.waitText("BIBLE VERSE")
        // As with the tongue twister, the verse is found by which entry's text is displayed. Its
        // reference must then appear with a leading dash.
        val verse = BibleVerses.all.first { compose.shows(it.text) }
        compose.onNodeWithText("— ${verse.reference}").assertExists()
        // The verse is a single reading, so this one reading is also the last.
        read(verse.text, last = true)
        compose.advanceUntil(success)
    }

    @Test
    fun voiceMissionWithoutARecogniserShowsTheUnavailableScreen() {
        // The microphone is granted but no recognition service is registered, so the recogniser is
        // the only thing missing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.hostMission("tonguetwister")
        compose.waitText("Speech recognition unavailable")
    }

    private fun accelerometer(): Sensor {
        // This creates and adds the sensor; the shake test never calls it, so its sensor manager
        // has no accelerometer.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(sensor)
        return sensor
    }

    /** One accelerometer reading of [g] times gravity, then the clock moves on 300 ms. */
    private fun reading(sensor: Sensor, g: Float) {
        // The z value is g times 9.80665 m/s², with x and y at zero: 1.3 g gives about 12.75 on z.
        val manager = app.getSystemService(SensorManager::class.java)
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(System.nanoTime())
            .setValues(floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH)).build()
        shadowOf(manager).sendSensorEventToListeners(event)
        // Moves Robolectric's system clock 300 ms after each reading, so successive readings
        // arrive at least that far apart on the clock the app sees.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        // Once auto-advance is off, idle waits are skipped for the same reason as in read.
        if (compose.mainClock.autoAdvance) compose.waitForIdle()
    }

    @Test
    fun stepsCountsFullSwingsFromTheAccelerometerAndFinishesAtItsGoal() {
        val sensor = accelerometer()
        compose.hostMission("steps", repGoal = 3)
        compose.waitText("MISSION · WALK IT OFF")
        compose.waitText("/3")
        reading(sensor, 1f) // rest: the baseline
        reading(sensor, 1.05f) // a small jiggle counts nothing
        compose.onNodeWithText("0").assertExists()
        // Two swings, each a rise to 1.3 g and a return to 1 g, take the counter from 0 to 2.
        repeat(2) {
            reading(sensor, 1.3f)
            reading(sensor, 1f)
        }
        compose.onNodeWithText("2").assertExists()
        // The third swing reaches the goal of 3 and opens the looping success screen, so the clock
        // goes manual first.
        compose.mainClock.autoAdvance = false
        // The third rise is sent without a return to rest and still finishes the mission, so the
        // goal is met on the rise.
        reading(sensor, 1.3f)
        compose.advanceUntil(success)
    }

    @Test
    fun shakeWithoutAnAccelerometerShowsTheNoSensorScreen() {
        compose.hostMission("shake")
        compose.waitText("Shakes unavailable")
        compose.onNodeWithText("This device can't detect shaking. Pick a different mission for this alarm.").assertExists()
    }
}
