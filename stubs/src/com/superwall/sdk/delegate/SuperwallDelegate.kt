// Stand-in for the Superwall billing SDK's delegate interface (com.superwall.sdk:superwall-android, not served).
package com.superwall.sdk.delegate

import com.superwall.sdk.analytics.superwall.SuperwallEventInfo

interface SuperwallDelegate {
    fun handleSuperwallEvent(eventInfo: SuperwallEventInfo) {}
}
