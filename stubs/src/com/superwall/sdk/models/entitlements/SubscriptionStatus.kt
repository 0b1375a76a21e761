// Stand-in for the Superwall billing SDK's subscription status (com.superwall.sdk:superwall-android, not served).
// The stand-in never produces Active itself; only test code builds one.
package com.superwall.sdk.models.entitlements

sealed class SubscriptionStatus {
    object Unknown : SubscriptionStatus()
    object Inactive : SubscriptionStatus()
    class Active : SubscriptionStatus()
}
