package com.galveno.pushclock.testing

import com.superwall.sdk.Superwall
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import java.io.File
import java.net.Socket
import java.net.ServerSocket

/** Test code only: the billing stand-in reports a paid subscription (it never does so itself). */
fun grantPaidAccess() {
    Superwall.instance.subscriptionStatus.value = SubscriptionStatus.Active()
}

/**
 * Starts the local replacements of the outside servers (stubs/servers, Node.js) on free ports of
 * 127.0.0.1, once per test JVM, and points the app's settings at them. Call it before the app
 * starts (e.g. in a companion @BeforeClass).
 */
object LocalServers {
    const val ANON_KEY = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJpc3MiOiJwdXNoY2xvY2stbG9jYWwiLCJyb2xlIjoiYW5vbiIsImlhdCI6MTcwMDAwMDAwMCwiZXhwIjoyMDAwMDAwMDAwfQ.wNKOIWJnzD9oay2tuQFytyWjldD7jZof0Nmq2d4Oboc"
    const val SERVICE_KEY = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJpc3MiOiJwdXNoY2xvY2stbG9jYWwiLCJyb2xlIjoic2VydmljZV9yb2xlIiwiaWF0IjoxNzAwMDAwMDAwLCJleHAiOjIwMDAwMDAwMDB9.jhIRAuvnGSmdqs4C6yLed3Fv--sO9nmEggwcsU2vJg4"
    private val urls = mutableMapOf<String, String>()

    @Synchronized
    fun start(name: String): String = urls.getOrPut(name) {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("node", "$name.js", "$port")
            .directory(File("stubs/servers"))
            .redirectErrorStream(true)
            .redirectOutput(File.createTempFile("server-$name", ".log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "$name.js did not start" }
            Thread.sleep(50)
        }
        "http://127.0.0.1:$port"
    }

    fun useBackend(): String = start("backend").also {
        System.setProperty("pushclock.supabaseUrl", it)
        System.setProperty("pushclock.supabaseAnonKey", ANON_KEY)
        System.setProperty("pushclock.googleWebClientId", "local-test-client")
        // Analytics gives a referral its distinct id; the backend stand-in accepts its requests.
        System.setProperty("pushclock.posthogApiKey", "test-key")
        System.setProperty("pushclock.posthogHost", it)
    }

    fun useItunes(): String = start("itunes").also { System.setProperty("pushclock.itunesBaseUrl", it) }

    fun useWeather(): String = start("weather").also { System.setProperty("pushclock.weather.baseUrl", it) }
}
