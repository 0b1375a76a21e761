/*
 * Sends at most one APP_OPENED event per 30-minute window, tagged with the source from the latest
 * attribute call or DIRECT.
 */
package com.galveno.pushclock.analytics

object AppOpenTracker {
    enum class Source(val value: String) {
        DIRECT("direct"),
        EVENING_NOTIFICATION("evening_notification"),
        SLEEP_REMINDER("sleep_reminder"),
        TRIAL_NUDGE("trial_nudge"),
        ALARM("alarm"),
    }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val SESSION_GAP_MS = 30L * 60L * 1000L

    private var lastOpenAtMs: Long? = null
    private var pendingSource: Source? = null

    fun attribute(source: Source) {
        pendingSource = source
    }

    fun recordOpen() {
        val now = System.currentTimeMillis()
        val source = pendingSource ?: Source.DIRECT
        // The pending source is cleared even when the open is suppressed.
        pendingSource = null

        lastOpenAtMs?.let { last ->
            if (now - last < SESSION_GAP_MS) return
        }
        lastOpenAtMs = now

        AnalyticsService.shared.track(
            AnalyticsEvent.APP_OPENED,
            mapOf("source" to source.value),
        )
    }
}
