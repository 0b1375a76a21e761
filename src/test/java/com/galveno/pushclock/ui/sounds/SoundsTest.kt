/*
 * Exercises the alarm sound picker end to end under Robolectric. Every test starts from a new
 * Normal Alarm's Sound dialog and picks a sound by one route: catalogue, music search, microphone
 * recording or file import. It then checks what reaches the alarm or custom sound stores. Two
 * shadows take the place of audio hardware: WritingRecorder leaves bytes in the recording file
 * when stopped, and ClockedExtractor makes any non-empty file read as timed AAC frames, so
 * trimming can copy it. ShadowMediaPlayer is given a 5 s duration for every source so previews can
 * play, and saveAlarm finishes a selection by saving the alarm and returning its sound.
 */
package com.galveno.pushclock.ui.sounds

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.galveno.pushclock.MainActivity
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.R
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog
import com.galveno.pushclock.testing.LocalServers
import com.galveno.pushclock.testing.grantPaidAccess
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric's extractor, given what the platform decoder would report: any non-empty file reads
 * as 1 KiB AAC frames 23.22 ms apart (its shadow keeps every sample time at 0 and never clears the
 * caller's buffer), so AudioTrimmer's extractor → muxer copy runs here.
 */
@Implements(MediaExtractor::class)
class ClockedExtractor : ShadowMediaExtractor() {
    /**
     * Counts successful advance() calls. Sample times are derived from this count because the base
     * shadow reports 0 for every sample.
     */
    private var frame = 0L

    @Implementation
    override fun setDataSource(path: String) {
        val file = File(path)
        // Empty or missing files get no track, since File.length() is 0 for both, so the extractor
        // has nothing to read.
        if (file.length() > 0) {
            // 44.1 kHz mono AAC. The 23_220 µs step below is one 1024-sample AAC frame at this
            // rate: 1024 / 44100 ≈ 0.02322 s.
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1)
                .apply { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024) }
            // The track is registered before delegating, so this path already has its track when
            // super.setDataSource runs.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, file.readBytes())
        }
        super.setDataSource(path)
    }

    @Implementation
    override fun readSampleData(buffer: java.nio.ByteBuffer, offset: Int): Int = super.readSampleData(buffer.apply { clear() }, offset)

    @Implementation
    override fun advance(): Boolean = super.advance().also { if (it) frame++ }

    @Implementation
    fun getSampleTime(): Long = frame * 23_220L

    /**
     * No key-frame or other flags are reported on any sample.
     */
    @Implementation
    fun getSampleFlags(): Int = 0
}

/** The microphone this machine lacks: a stopped recording leaves 200 KiB of audio in its file. */
@Implements(MediaRecorder::class)
class WritingRecorder : ShadowMediaRecorder() {
    /**
     * Kept from setOutputFile because stop() must know which file to fill.
     */
    private var path: String? = null

    @Implementation
    override fun setOutputFile(path: String) {
        this.path = path
        super.setOutputFile(path)
    }

    @Implementation
    override fun stop() {
        super.stop()
        // Writes 204,800 bytes of the values 0 to 250 repeating; ClockedExtractor reads this as
        // 200 frames of 1 KiB. path!! throws if stop() comes before any output file was set.
        File(path!!).writeBytes(ByteArray(200 * 1024) { (it % 251).toByte() })
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ClockedExtractor::class, WritingRecorder::class])
class SoundsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<PushClockApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            // Runs once per class. The music test calls it again to undo its own base URL
            // override.
            LocalServers.useItunes()
        }
    }

    @Before
    fun openSoundSheet() {
        // Every MediaPlayer source reports a 5,000 ms duration and no preparation delay, so
        // previews prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        runBlocking { app.container.appPrefs.setOnboardingCompleted(true) }
        grantPaidAccess()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Alarms")).fetchSemanticsNodes().isNotEmpty() }
        // isSelectable picks the Alarms tab out of all nodes reading "Alarms".
        compose.onNode(isSelectable() and hasText("Alarms")).performClick()
        compose.onNodeWithContentDescription("Add Alarm").performClick()
        compose.onNodeWithText("Normal Alarm").performClick()
        // The Sound row is scrolled into view before the tap because it may sit below the visible
        // part of the editor.
        compose.onNodeWithText("Sound").performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Restricts matching to nodes inside a dialog, so the editor behind the dialog can't supply a
     * match.
     */
    private fun inDialog(matcher: SemanticsMatcher) = compose.onNode(matcher and hasAnyAncestor(isDialog()))

    /**
     * Polls with fetchSemanticsNodes, which returns an empty list instead of failing while the
     * text is absent.
     */
    private fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Save Sound, then Save Alarm: the one stored alarm, with the sound it will ring. */
    private fun saveAlarm(): AlarmSound {
        // Ids taken beforehand let the new alarm be found even when other alarms already exist.
        val before = app.container.alarmStore.alarms.value.map { it.id }
        compose.onNodeWithText("Save Sound").performClick()
        compose.onNodeWithText("Save Alarm").performScrollTo().performClick()
        compose.waitUntil(5_000) { app.container.alarmStore.alarms.value.size > before.size }
        // single throws unless exactly one alarm id is new.
        return app.container.alarmStore.alarms.value.single { it.id !in before }.sound
    }

    /** The browser's list, scrolled to the My Sounds rows. */
    private fun soundList() =
        inDialog(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    @Test
    fun catalogueSoundPreviewsSelectsAndRings() {
        compose.onAllNodes(hasText("Loud")).onFirst().performClick()
        // The Play button whose parent is the Biohazard row, not another sound's.
        val play = inDialog(hasContentDescription("Play") and hasParent(hasText("Biohazard")))
        play.performClick()
        inDialog(hasContentDescription("Pause") and hasParent(hasText("Biohazard"))).performClick()
        // After Pause the row shows Play again, so playback stopped.
        play.assertExists()
        compose.onNodeWithText("Biohazard").performClick()
        val sound = saveAlarm()
        assertEquals("Biohazard", sound.rawValue)
        // The saved catalogue sound resolves to its bundled raw resource.
        assertEquals(R.raw.biohazard, AlarmSoundCatalog.rawResId(sound))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the artwork is decoded by the platform's ImageDecoder
    fun musicSearchResultsEmptyErrorAndSavedSong() {
        compose.onNodeWithText("Music").performClick()
        compose.onNodeWithText("Wake up to a song").assertExists()
        val field = inDialog(hasSetTextAction())
        // An unreachable server is a failed search, not an empty one.
        System.setProperty("pushclock.itunesBaseUrl", "http://127.0.0.1:9")
        field.performTextReplacement("morning")
        waitFor("Search failed")
        // Points searches back at the local server, which the following searches need to succeed.
        LocalServers.useItunes()
        field.performTextReplacement("qqqzzz")
        waitFor("No songs found")
        field.performTextReplacement("morning")
        waitFor("Search results provided by iTunes")
        // Preview streams the result's previewUrl from the local replacement; a second tap stops it.
        compose.onAllNodes(hasContentDescription("Play") and hasAnyAncestor(isDialog())).onFirst().performClick()
        compose.onAllNodes(hasContentDescription("Pause") and hasAnyAncestor(isDialog())).onFirst().performClick()
        // Selecting downloads the preview, trims it and stores it as a custom sound with its artwork.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and hasText("Morning Light", substring = true))
            .onFirst().performClick()
        // Allows 15 s for the download, the trim and the store write together.
        compose.waitUntil(15_000) { app.container.customSoundStore.sounds.value.isNotEmpty() }
        val song = app.container.customSoundStore.sounds.value.single()
        // 1001 is the result's track id, the same number as the preview file that the import test
        // copies.
        assertEquals(1001L, song.trackId)
        assertTrue(song.artworkUrl!!.startsWith("http://127.0.0.1:"))
        // The artwork loads over http through the app's image loader, as the song rows draw it.
        val artwork = runBlocking { SingletonImageLoader.get(app).execute(ImageRequest.Builder(app).data(song.artworkUrl).build()) }
        // The message prints the result, so a failure shows the error rather than just false.
        assertTrue("$artwork", artwork is SuccessResult)
        assertTrue(app.container.customSoundStore.fileFor(song.id).length() > 0)
        // The alarm stores a custom sound that points at the saved song's id.
        assertEquals(AlarmSound.custom(song.id), saveAlarm())
    }

    @Test
    fun recordedSoundIsTrimmedNamedSavedRenamedAndDeleted() {
        soundList().performScrollToNode(hasText("Add Custom Sound"))
        compose.onNodeWithText("Add Custom Sound").performClick()
        compose.onNodeWithText("Record").performClick()
        // onNode needs exactly one match, so this only holds while the record button and Cancel
        // are the dialog's only clickable nodes.
        val button = inDialog(hasClickAction() and !hasText("Cancel"))
        // Without the grant a tap only asks for the microphone.
        button.performClick()
        // The request is read inside onActivity, which hands over the live activity. r!! fails if
        // no permission was requested.
        val request = scenario.let { s -> var r: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null; s.onActivity { r = shadowOf(it).lastRequestedPermission }; r!! }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Grants the permission, then delivers the result as if the user had allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        scenario.onActivity {
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The prompt disappears once the grant is seen.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Microphone access needed")).fetchSemanticsNodes().isEmpty() }
        button.performClick()
        waitFor("Recording… tap to stop")
        // The recorder's ticker reads the wall clock on the main looper's delays.
        Thread.sleep(3_500)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        button.performClick()
        waitFor("Fine-Tune")
        // The 3.5 s recording shows as 0:03, whole seconds only.
        compose.onNodeWithText("0:03 selected").assertExists()
        // Drag the start handle 40% into the waveform.
        val track = compose.onNodeWithText("Preview selection").fetchSemanticsNode().size.width.toFloat()
        compose.onNodeWithText("TRIM").performTouchInput {
            // y lies 52 dp below the bottom of the TRIM label (its height plus 12 dp plus 40 dp).
            // The drag starts 10 dp in, on the start handle.
            val y = height + 12.dp.toPx() + 40.dp.toPx()
            // Several moves between frames: each builds on the last.
            down(Offset(10.dp.toPx(), y))
            (1..4).forEach { moveTo(Offset(10.dp.toPx() + (track * 0.4f - 10.dp.toPx()) * it / 4, y)) }
            up()
        }
        compose.onNodeWithText("0:01").assertExists()
        inDialog(hasSetTextAction()).performTextReplacement("Rooster")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { app.container.customSoundStore.sounds.value.isNotEmpty() }
        val saved = app.container.customSoundStore.sounds.value.single()
        assertEquals("Rooster", saved.name)
        // The trimmed sound must be at least 1 s and no more than 2.6 s after the start handle
        // moved.
        assertTrue(saved.durationMs in 1_000..2_600)
        waitFor("Rooster")

        // Rename (the store's; no screen offers it) and delete from the list.
        app.container.customSoundStore.rename(saved.id, "Loud Rooster")
        waitFor("Loud Rooster")
        // The list is scrolled until a Delete button is composed.
        soundList().performScrollToNode(hasContentDescription("Delete"))
        // A saved file that can no longer be read previews nothing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.container.customSoundStore.fileFor(saved.id).absolutePath), java.io.IOException("unreadable"))
        val play = inDialog(hasContentDescription("Play") and hasParent(hasText("Loud Rooster")))
        play.performClick()
        // Play is still shown after the tap, so nothing began playing.
        play.assertExists()
        inDialog(hasContentDescription("Delete") and hasParent(hasText("Loud Rooster"))).performClick()
        compose.waitUntil(5_000) { app.container.customSoundStore.sounds.value.isEmpty() }
        // Deleting removes both the store entry and the file on disk.
        assertTrue(!app.container.customSoundStore.fileFor(saved.id).exists())
    }

    @Test
    fun importedFileGoesThroughTheImporter() {
        soundList().performScrollToNode(hasText("Add Custom Sound"))
        compose.onNodeWithText("Add Custom Sound").performClick()
        compose.onNodeWithText("Files").performClick()
        val picked = File(app.cacheDir, "wake.m4a").apply { File("stubs/servers/previews/1001.m4a").copyTo(this, true) }
        scenario.onActivity {
            // The picker launched for a result must be ACTION_OPEN_DOCUMENT.
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            // Returns RESULT_OK with the copied file, as if the user had picked it.
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // Up to 30 s for the importer to finish and show its outcome.
        waitFor("Couldn't import audio", timeout = 30_000)
    }
}
