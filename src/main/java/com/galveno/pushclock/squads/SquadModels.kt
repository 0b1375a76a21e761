package com.galveno.pushclock.squads

import java.time.Instant
import java.time.OffsetDateTime

/** Parses an ISO-8601 timestamp to epoch millis; null when unparseable. */
fun parseTimestampMs(raw: String): Long? =
    runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(raw).toEpochMilli() }
        .getOrNull()
