/*
 * Outcome of a day's wake row, serialized under its lowercase raw name; every value except PENDING
 * counts as resolved.
 */
package com.galveno.pushclock.squads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WakeEventResult(val rawValue: String) {
    @SerialName("pending") PENDING("pending"),
    @SerialName("woke_clean") WOKE_CLEAN("woke_clean"),
    @SerialName("woke_late") WOKE_LATE("woke_late"),
    @SerialName("missed") MISSED("missed"),
    ;

    val isResolved: Boolean
        get() = this != PENDING
}
