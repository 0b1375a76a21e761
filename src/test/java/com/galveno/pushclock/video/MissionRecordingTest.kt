package com.galveno.pushclock.video

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Mission recording as MissionFlow drives it (recordMissions on): frames go into the session,
 * finishing seals an MP4 clip tagged with the mission. The H.264 encoder is Robolectric's
 * ShadowMediaCodec here (a pass-through codec), so the clip holds raw frames, not playable video.
 */
@RunWith(AndroidJUnit4::class)
class MissionRecordingTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun aRecordedMissionSealsAClipTaggedWithItsRepsAndADisabledOneRecordsNothing() {
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

        val session = MissionRecordingSession(context)
        session.begin(enabled = true, isPreview = false)
        repeat(10) { session.appendFrame(frame, it * 66_000_000L) }
        val clip = runBlocking { session.finish("pushups", 12) }
        assertNotNull("a clip was produced", clip)
        assertTrue(clip!!.file.length() > 0)
        assertEquals(12, clip.count)
        session.teardown()
        Thread.sleep(300)
        assertFalse("teardown discards the clip", clip.file.exists())

        val off = MissionRecordingSession(context)
        off.begin(enabled = false, isPreview = false)
        off.appendFrame(frame, 0)
        assertNull(runBlocking { off.finish("pushups", 12) })
        off.teardown()
    }
}
