package com.galveno.pushclock.backend

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galveno.pushclock.PushClockApplication
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.testing.LocalServers
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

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
internal fun signInAs(sub: String): String = runBlocking {
    val c = container()
    c.accountService.signOut()
    System.setProperty("pushclock.testGoogleSub", sub)
    System.setProperty("pushclock.testGoogleEmail", "$sub@example.com")
    c.accountService.signInWithGoogle(ApplicationProvider.getApplicationContext())
    c.accountService.currentUserId.value!!
}

/** Polls [condition] while letting the main looper run. */
internal fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
