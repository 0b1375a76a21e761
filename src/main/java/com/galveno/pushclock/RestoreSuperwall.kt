/*
 * Runs SuperwallManager's restore as a suspending call needing no container.
 */
package com.galveno.pushclock

import com.galveno.pushclock.billing.SuperwallManager

internal suspend fun restoreSuperwall() {
    SuperwallManager.restore()
}
