/*
 * Serializable record of one scheduled alarm wake event and its outcome.
 */
package com.galveno.pushclock.squads

import kotlinx.serialization.Serializable

/**
 * Defaults describe an unresolved PENDING event flagged needsSync; the fields are vals, so updates
 * need copy().
 */
@Serializable
data class WakeEventRecord(
    val id: String,
    val alarmId: String,
    val localDate: String,
    val tz: String,
    val scheduledAtMs: Long,
    val resolvedAtMs: Long? = null,
    val result: WakeEventResult = WakeEventResult.PENDING,
    val backupsFired: Int = 0,
    val missionType: String? = null,
    val missionMeta: Map<String, Int>? = null,
    val needsSync: Boolean = true,
)
