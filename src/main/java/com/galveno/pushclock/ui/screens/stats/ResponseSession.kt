package com.galveno.pushclock.ui.screens.stats

/**
 * A response time in seconds, tagged with the day it belongs to.
 */
private data class ResponseSession(val dayMillis: Long, val seconds: Double)
