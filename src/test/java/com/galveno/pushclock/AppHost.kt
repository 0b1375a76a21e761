package com.galveno.pushclock

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.testing.LocalServers
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: plays the host's part only. It launches the launcher activity that
 * the merged manifest declares (with the manifest's Application class), lets it settle, writes the
 * screen to target/screens/00-start.png, then taps each text given in -Dtaps (comma-separated) in
 * order, writing a PNG after each. The app's outside servers are the local replacements in
 * stubs/servers. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun servers() {
            LocalServers.useBackend()
            LocalServers.useItunes()
            LocalServers.useWeather()
        }
    }

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val out = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        ActivityScenario.launch<android.app.Activity>(launch).use {
            compose.waitForIdle()
            shoot(File(out, "00-start.png"))
            val taps = System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            taps.forEachIndexed { i, text ->
                compose.onNodeWithText(text, substring = true, ignoreCase = true, useUnmergedTree = true).performClick()
                compose.waitForIdle()
                shoot(File(out, "%02d-%s.png".format(i + 1, text.replace(Regex("[^A-Za-z0-9]+"), "_"))))
            }
        }
    }

    private fun shoot(file: File) {
        val image = compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[AppHost] wrote $file")
    }
}
