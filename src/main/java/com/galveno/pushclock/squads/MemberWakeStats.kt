package com.galveno.pushclock.squads

/**
 * Rollup del streak/promedio de un miembro de un squad.
 *
 * @property streakDays mañanas seguidas del streak.
 * @property avgWakeMinutes promedio de minutos-después-de-medianoche;
 *   `null` si no hubo ninguna mañana.
 * @property wokeCount mañanas contadas — NO el streak.
 */
data class MemberWakeStats(
    val userId: String,
    val streakDays: Int,
    val avgWakeMinutes: Int?,
    val wokeCount: Int,
)
