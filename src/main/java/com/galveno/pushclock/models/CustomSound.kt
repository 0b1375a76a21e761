package com.galveno.pushclock.models

import kotlinx.serialization.Serializable

/**
 * Metadata for one user-managed custom sound file.
 *
 * This entity stores only file metadata.
 */
@Serializable
data class CustomSound(
    val id: String,
    val name: String,
    val fileName: String,
    val durationMs: Long,
    val createdAtMillis: Long,

    /**
     * Optional song metadata. All nullable and null by default; a sound counts as a song
     * when it has a track id.
     */
    val artistName: String? = null,
    val artworkUrl: String? = null,
    val trackId: Long? = null,
) {
    /**
     * Only trackId decides this; a sound with an artist name or artwork but no track id is still
     * not a song.
     */
    val isSong: Boolean get() = trackId != null

    /**
     * Limits are in milliseconds, like durationMs, so 30_000 is 30 seconds and 500 is half a
     * second.
     */
    companion object {
        /** Maximum allowed clip duration for custom sounds (30 seconds). */
        const val MAX_DURATION_MS: Long = 30_000L

        /** Smallest acceptable trim window. */
        const val MIN_TRIM_MS: Long = 500L

        /** Default name for a custom sound. */
        const val DEFAULT_NAME: String = "Custom Sound"
    }
}
