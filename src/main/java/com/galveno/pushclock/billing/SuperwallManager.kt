package com.galveno.pushclock.billing

import android.app.Application
import android.util.Log
import com.superwall.sdk.Superwall
import com.superwall.sdk.analytics.superwall.SuperwallEvent
import com.superwall.sdk.analytics.superwall.SuperwallEventInfo
import com.superwall.sdk.delegate.SuperwallDelegate
import com.superwall.sdk.models.entitlements.SubscriptionStatus
import com.superwall.sdk.paywall.presentation.register
import com.galveno.pushclock.analytics.AnalyticsEvent
import com.galveno.pushclock.analytics.AnalyticsService
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Single, app-wide Superwall handle:
 * configure once at startup, present the paywall on demand, expose entitlement
 * as a Flow. When [configured] is false (no API key) every call is a harmless
 * no-op and isActive reads false.
 */
object SuperwallManager {

    /** Default campaign placement. */
    const val PLACEMENT_CAMPAIGN = "campaign_trigger"

    /** Referral promo placement (code FIRST100). */
    const val PLACEMENT_FIRST_100 = "first_100"

    /** The referral code that switches the paywall to [PLACEMENT_FIRST_100]. */
    const val TRIGGER_CODE = "FIRST100"

    /**
     * Volatile so the write in configure is seen by callers on other threads. While false, every
     * public member short-circuits before touching Superwall.instance.
     */
    @Volatile private var configured = false

    /**
     * The user's current referral code. Selects the placement in [presentPaywall]
     * and is attached to purchase analytics events.
     */
    @Volatile var referralCode: String? = null

    /** Initialise the SDK. */
    fun configure(app: Application, apiKey: String) {
        // A blank key (empty or whitespace only) returns before Superwall.configure, so the SDK is
        // never set up and configured stays false.
        if (apiKey.isBlank()) {
            Log.w(TAG, "No Superwall API key — paywall disabled")
            return
        }
        Superwall.configure(applicationContext = app, apiKey = apiKey)
        // The delegate is attached before configured turns true, so once calls are let through,
        // purchase events already reach analytics.
        Superwall.instance.delegate = DelegateHandler
        configured = true
    }

    /** Presents the paywall, using the referral placement when [referralCode] is [TRIGGER_CODE]. */
    fun presentPaywall() {
        if (!configured) return

        // Exact, case-sensitive match: null, "first100" or any other code fall back to the
        // campaign placement.
        val placement = if (referralCode == TRIGGER_CODE) PLACEMENT_FIRST_100 else PLACEMENT_CAMPAIGN
        Superwall.instance.register(placement)
    }

    /** Restore Purchases. */
    suspend fun restore() {
        if (!configured) return
        Superwall.instance.restorePurchases()
    }

    /** Resets the Superwall user identity when the user's access is reset. */
    fun logout() {
        if (!configured) return
        Superwall.instance.reset()
    }

    /** Entitlement as expressed by `SubscriptionStatus.Active`. */
    val isActive: Flow<Boolean>
        get() {
            // Without configuration, this emits false once and completes.
            if (!configured) return flowOf(false)
            return Superwall.instance.subscriptionStatus.map { it is SubscriptionStatus.Active }
        }

    /** Full subscription status for UI that needs to differentiate trial vs paid. */
    val subscriptionStatus: Flow<SubscriptionStatus>
        get() {
            // Without configuration, this emits Inactive once and completes.
            if (!configured) return flowOf(SubscriptionStatus.Inactive)
            return Superwall.instance.subscriptionStatus
        }

    private const val TAG = "SuperwallManager"

    /**
     * Forwards trial starts, subscription starts and lifetime purchases from
     * Superwall to analytics and updates the matching user properties.
     */
    private object DelegateHandler : SuperwallDelegate {

        override fun handleSuperwallEvent(eventInfo: SuperwallEventInfo) {
            val analytics = AnalyticsService.shared
            // Read once per event so every field uses the same code even if referralCode changes
            // meanwhile. A null code is sent as a null value.
            val code = SuperwallManager.referralCode
            // One ISO-8601 UTC timestamp per event, shared by all properties set below.
            val nowIso = Instant.now().toString()
            when (val event = eventInfo.event) {
                is SuperwallEvent.FreeTrialStart -> {
                    val trial = event
                    val parameters = buildMap {
                        put("product_id", trial.product.productIdentifier)
                        put("price", trial.product.price.toDouble())
                        put("currency", "USD")
                        put("paywall_name", trial.paywallInfo.name)
                        put("referral_code", code)
                    }
                    analytics.track(AnalyticsEvent.TRIAL_STARTED, parameters)
                    analytics.openPersonProfile()
                    analytics.setUserProperties(
                        mapOf(
                            "subscription_status" to "trial",
                            "trial_start_date" to nowIso,
                        ),
                    )
                }

                is SuperwallEvent.SubscriptionStart -> {
                    val sub = event
                    val parameters = buildMap {
                        put("product_id", sub.product.productIdentifier)
                        put("price", sub.product.price.toDouble())
                        put("currency", "USD")
                        put("paywall_name", sub.paywallInfo.name)
                        put("referral_code", code)
                    }
                    analytics.track(AnalyticsEvent.SUBSCRIPTION_STARTED, parameters)
                    analytics.openPersonProfile()
                    // Only subscription_status is replaced here; trial_start_date is not touched.
                    analytics.setUserProperties(
                        mapOf("subscription_status" to "paid"),
                    )
                }

                is SuperwallEvent.NonRecurringProductPurchase -> {
                    val lifetime = event
                    val parameters = buildMap {
                        // This product type exposes id and price.raw rather than productIdentifier
                        // and price. The keys still match the other branches.
                        put("product_id", lifetime.product.id)
                        put("price", lifetime.product.price.raw.toDouble())
                        put("currency", "USD")
                        put("paywall_name", lifetime.paywallInfo.name)
                        put("referral_code", code)
                    }
                    analytics.track(AnalyticsEvent.LIFETIME_PURCHASED, parameters)
                    analytics.openPersonProfile()
                    // is_lifetime is sent as the string "true", not a boolean.
                    analytics.setUserProperties(
                        mapOf(
                            "subscription_status" to "lifetime",
                            "is_lifetime" to "true",
                            "lifetime_purchase_date" to nowIso,
                        ),
                    )
                }

                else -> { /* not tracked */ }
            }
        }
    }
}
