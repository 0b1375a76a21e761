package com.galveno.pushclock

import android.app.Application
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.billing.SuperwallManager
import com.galveno.pushclock.di.AppContainer

/**
 * Builds the one [AppContainer] that activities, services and receivers read as `container`, and
 * makes the start-up calls. The service keys come from system properties that are blank by default
 * (pushclock.posthogApiKey, pushclock.posthogHost, pushclock.superwallApiKey), so analytics and
 * billing stay off until configured.
 */
class PushClockApplication : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        AnalyticsService.init(
            this,
            System.getProperty("pushclock.posthogApiKey", ""),
            System.getProperty("pushclock.posthogHost", "http://127.0.0.1"),
        )
        SuperwallManager.configure(this, System.getProperty("pushclock.superwallApiKey", ""))
        container = AppContainer(this)
        // The launch bootstrap that MainActivity's splash waits for (awaitBootstrap).
        container.startBootstrap()
    }
}
