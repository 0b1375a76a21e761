// Stand-in for the Superwall billing SDK (com.superwall.sdk:superwall-android, not served by Maven Central):
// only the members billing/SuperwallManager.kt calls. It answers unpaid, always: subscriptionStatus is
// Inactive once configured and nothing in here ever sets it Active, the paywall grants nothing and
// restorePurchases finds nothing. Only test code may set subscriptionStatus (a MutableStateFlow) to Active.
package com.superwall.sdk

import android.app.Application
import com.superwall.sdk.delegate.SuperwallDelegate
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import kotlinx.coroutines.flow.MutableStateFlow

class Superwall private constructor(val apiKey: String) {

    var delegate: SuperwallDelegate? = null

    /** Inactive from the start; only test code sets another value. */
    val subscriptionStatus: MutableStateFlow<SubscriptionStatus> = MutableStateFlow(SubscriptionStatus.Inactive)

    /** Finds no purchase: the status is left as it is. */
    suspend fun restorePurchases() {}

    /** Forgets the user's identity; the stand-in keeps none. */
    fun reset() {}

    companion object {
        @Volatile private var configured: Superwall? = null

        val instance: Superwall
            get() = configured ?: error("Superwall.configure was not called")

        fun configure(applicationContext: Application, apiKey: String) {
            configured = Superwall(apiKey)
        }
    }
}
