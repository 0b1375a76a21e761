package com.galveno.pushclock.ui.mission

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.Settings
import android.util.Range
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.testing.LocalServers
import com.galveno.pushclock.verification.PhotoVerificationOutcome.Failed
import com.galveno.pushclock.verification.PhotoVerificationOutcome.Passed
import com.galveno.pushclock.verification.PhotoVerifiers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The camera missions' permission gate, the exercise screen over a camera added to Robolectric's
 * CameraManager (it binds but sends no frames), and the photo checks against the local backend.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraMissionsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            LocalServers.useBackend()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = compose.activity.application as PushClockApplication

    @Test
    fun cameraGateExplainsARefusalAndOpensTheAppSettings() {
        compose.hostMission("pushups")
        compose.waitText("Camera access needed")
        // The system prompt was asked for; the user refuses it.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.waitText("Open Settings")
        compose.onNodeWithText("Open Settings").performClick()
        val settings: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.data?.schemeSpecificPart)

    }

    /** A front camera that CameraX can bind; Robolectric's camera sends no frames. */
    private fun addFrontCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
            // Internal formats: 0x21 JPEG (blob), 0x22 private, 0x23 YUV_420_888.
            val map = StreamConfigurationMapBuilder.newBuilder()
            for (format in 0x21..0x23) map.addOutputSize(format, Size(640, 480))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        Shadow.extract<ShadowCameraManager>(app.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
    }

    @Test
    fun grantedCameraStartsTheExerciseWithItsHelpOnceAndTheFramingHint() {
        addFrontCamera()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.hostMission("pushups")
        // First use: the help sheet opens by itself, and is marked seen.
        compose.waitText("Set up your phone")
        assertTrue(runBlocking { app.container.appPrefs.hasSeenExerciseHelp("pushups").first() })
        assertTrue(!runBlocking { app.container.appPrefs.consumeExerciseHelpPrompt(ExerciseKind.PUSHUPS) })
        // No pose in view: after a second the framing hint asks for the joints the count needs.
        compose.waitText("Make sure your elbows are visible")
        compose.onNodeWithText("0/15").assertExists()
    }

    private fun photo(top: Int, bottom: Int = top, inkLines: Int = 0) = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        canvas.drawRect(0f, 0f, 320f, 120f, Paint().apply { color = top })
        canvas.drawRect(0f, 120f, 320f, 240f, Paint().apply { color = bottom })
        val pen = Paint().apply { color = Color.BLACK; strokeWidth = 6f }
        repeat(inkLines) { canvas.drawLine(20f, 20f + it * 30, 300f, 40f + it * 30, pen) }
    }

    @Test
    fun photoProofsAreSentToTheBackendsVerifyFunctionsWhichPassOrFailThem() = runBlocking {
        val sky = photo(Color.rgb(90, 150, 235), Color.rgb(60, 70, 60))
        val dark = photo(Color.rgb(20, 20, 25))
        assertEquals(Passed("Sky: brightness and blue of the upper half"), PhotoVerifiers.skyPhoto(sky))
        assertTrue(PhotoVerifiers.skyPhoto(dark) is Failed)
        assertTrue(PhotoVerifiers.touchGrass(photo(Color.rgb(60, 160, 50))) is Passed)
        assertTrue(PhotoVerifiers.touchGrass(sky) is Failed)
        assertTrue(PhotoVerifiers.madeBed(photo(Color.rgb(200, 200, 195))) is Passed)
        assertTrue(PhotoVerifiers.madeBed(photo(Color.WHITE, Color.BLACK)) is Failed)
        assertEquals(Passed("Looked for mug"), PhotoVerifiers.objectHunt(sky, "mug"))
        assertEquals(Failed("Looked for mug"), PhotoVerifiers.objectHunt(dark, "mug"))
        assertTrue(PhotoVerifiers.customPhoto(sky, "my shoes") is Passed)
        assertTrue(PhotoVerifiers.meme(sky, sky) is Passed)
        assertTrue(PhotoVerifiers.meme(dark, sky) is Failed)
        assertTrue(PhotoVerifiers.drawing(photo(Color.WHITE, inkLines = 4), "cat") is Passed)
        assertTrue(PhotoVerifiers.drawing(photo(Color.WHITE), "cat") is Failed)
    }
}
