/*
 * Points the photo verifiers at a local port that no server listens on, then checks that the
 * sky-photo check and the drawing check both return the same retry error with a connection
 * message.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.verification.PhotoVerificationOutcome
import com.galveno.pushclock.verification.PhotoVerifiers
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/** A backend that is configured but unreachable: the photo checks report the retry error. */
@RunWith(AndroidJUnit4::class)
class PhotoVerificationErrorTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun unreachableBackend() {
            // Port 0 lets the OS pick a free port, and use closes the socket at once, so
            // connections to it are refused.
            val closedPort = ServerSocket(0).use { it.localPort }
            System.setProperty("pushclock.supabaseUrl", "http://127.0.0.1:$closedPort")
            System.setProperty("pushclock.supabaseAnonKey", "local-test-key")
        }
    }

    @Test
    fun aVerifyCallThatCannotReachTheBackendIsAnErrorToRetry() = runBlocking {
        val photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val error = PhotoVerificationOutcome.Error("Check your connection and try again.")
        assertEquals(error, PhotoVerifiers.skyPhoto(photo))
        assertEquals(error, PhotoVerifiers.drawing(photo, "cat"))
    }
}
