/*
 * An import either succeeds with a file, its duration and a truncation flag, or fails with a
 * reason and an optional cause.
 */
package com.galveno.pushclock.audio

import java.io.File

sealed interface ImportResult {
    data class Success(val file: File, val durationMs: Long, val truncated: Boolean) : ImportResult
    data class Failure(val reason: Reason, val cause: Throwable? = null) : ImportResult
    enum class Reason { UNSUPPORTED, TOO_SHORT, IO, UNKNOWN }
}
