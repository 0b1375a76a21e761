package com.galveno.pushclock.backend

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.galveno.pushclock.ui.screens.waitForText
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.testing.LocalServers
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

internal fun container(): AppContainer = ApplicationProvider.getApplicationContext<PushClockApplication>().container

/** What the local backend holds, read with the service key (every row). */
internal fun serverRows(table: String, query: String = ""): JSONArray =
    JSONArray(request("GET", "/rest/v1/$table?select=*$query", LocalServers.SERVICE_KEY).second)

/** A raw request to the local backend; [token] is a session's access token or the service key. */
internal fun request(method: String, path: String, token: String, body: String? = null): Pair<Int, String> {
    val conn = URL(System.getProperty("pushclock.supabaseUrl") + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.setRequestProperty("apikey", LocalServers.ANON_KEY)
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Prefer", "resolution=merge-duplicates")
    if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    val code = conn.responseCode
    return code to ((if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: "")
}

/** Signs the app out, then in as the Google test account [sub] (the sign-in stand-in's setting). Returns the user id. */
internal fun signInAs(sub: String): String = io {
    val c = container()
    c.accountService.signOut()
    System.setProperty("pushclock.testGoogleSub", sub)
    System.setProperty("pushclock.testGoogleEmail", "$sub@example.com")
    c.accountService.signInWithGoogle(ApplicationProvider.getApplicationContext())
    c.accountService.currentUserId.value!!
}

/** Runs [block] off the main thread (sign-in answers through the main looper) while the main looper runs. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal fun <T> io(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    waitFor(30_000) { result.isCompleted }
    return result.getCompleted()
}

/** Polls [condition] while letting the main looper run (the tests of every package use it). */
internal fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** Taps the node with [text] once it shows, scrolling to it when it sits in a scrolling container. */
internal fun ComposeTestRule.press(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    val node = onNodeWithText(text, substring = substring)
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/**
 * This machine has no system credential service (Robolectric's answers nothing), so Credential
 * Manager takes the Google sign-in provider the manifest names, as on a device before Android 14.
 */
internal fun withoutFrameworkCredentialService() =
    ShadowServiceManager.setServiceAvailability(android.content.Context.CREDENTIAL_SERVICE, false)
