package com.galveno.pushclock.ui.screens.stats

// One cell = one day on the wake heat grid. Future days and days before
// install are flagged separately from the tier.
private data class WakeHeatCell(
    val tier: Int,
    val isFuture: Boolean,
    val isBeforeInstall: Boolean,
)
