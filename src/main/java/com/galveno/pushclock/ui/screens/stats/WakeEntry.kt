package com.galveno.pushclock.ui.screens.stats

/**
 * secondsOfDay places a wake within its day; dayMillis says which day.
 */
private data class WakeEntry(val dayMillis: Long, val secondsOfDay: Double)
