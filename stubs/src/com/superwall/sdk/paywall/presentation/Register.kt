// Stand-in for the Superwall billing SDK's paywall presentation (com.superwall.sdk:superwall-android, not served).
// No paywall is shown and nothing is granted.
package com.superwall.sdk.paywall.presentation

import android.util.Log
import com.superwall.sdk.Superwall

fun Superwall.register(placement: String) {
    Log.i("Superwall", "Paywall stand-in: no paywall for placement $placement")
}
