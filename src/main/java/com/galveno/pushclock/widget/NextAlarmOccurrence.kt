package com.galveno.pushclock.widget

import kotlinx.serialization.Serializable

/** One upcoming occurrence in the shared widget data. */
@Serializable
data class NextAlarmOccurrence(
    /** Exact wall-clock fire instant. */
    val fireTimeMillis: Long,
    /** `null` only for plain Normal alarms. */
    val missionId: String?,
    /** Generic label: `Normal Alarm`, a mission name, or `N missions`. */
    val missionLabel: String
)
