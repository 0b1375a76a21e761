package com.galveno.pushclock.squads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un evento de despertar devuelto por la API remota.
 *
 * `scheduled_at`/`resolved_at` son strings de fecha y hora; se convierten a
 * milisegundos con [parseTimestampMs] (ver [scheduledAtMs]/[resolvedAtMs]).
 */
@Serializable
data class RemoteWakeEvent(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("local_date") val localDate: String,
    val tz: String,
    @SerialName("scheduled_at") val scheduledAt: String,
    @SerialName("resolved_at") val resolvedAt: String? = null,
    val result: WakeEventResult,
    @SerialName("backups_fired") val backupsFired: Int,
    @SerialName("mission_type") val missionType: String? = null,
    // `mission_meta` no es un objeto con campos conocidos, es un mapa libre
    // de nombre→entero; se lee directamente como mapa.
    @SerialName("mission_meta") val missionMeta: Map<String, Int>? = null,
    val platform: String,
) {
    /**
     * Parsed again on every read rather than stored; having no backing field, it is not
     * serialized. It is null whenever parseTimestampMs returns null.
     */
    val scheduledAtMs: Long? get() = parseTimestampMs(scheduledAt)
    /**
     * Stays null without calling the parser when resolved_at is absent.
     */
    val resolvedAtMs: Long? get() = resolvedAt?.let(::parseTimestampMs)
}
