// Stand-in for the Superwall billing SDK's events (com.superwall.sdk:superwall-android, not served): the members
// billing/SuperwallManager.kt reads. The stand-in never sends an event.
package com.superwall.sdk.analytics.superwall

import java.math.BigDecimal

class SuperwallEventInfo(val event: SuperwallEvent)

class PaywallInfo(val name: String)

class StoreProduct(val productIdentifier: String, val price: BigDecimal)

class ProductPrice(val raw: BigDecimal)

class TransactionProduct(val id: String, val price: ProductPrice)

sealed class SuperwallEvent {
    class FreeTrialStart(val product: StoreProduct, val paywallInfo: PaywallInfo) : SuperwallEvent()
    class SubscriptionStart(val product: StoreProduct, val paywallInfo: PaywallInfo) : SuperwallEvent()
    class NonRecurringProductPurchase(val product: TransactionProduct, val paywallInfo: PaywallInfo) : SuperwallEvent()
}
