package com.galveno.pushclock.appblock

/**
 * Compile-time constant, so code guarded by it can be dropped when false.
 */
object AppBlockFeature {
    // Master switch for app blocking; currently off.
    const val ENABLED = false
}
