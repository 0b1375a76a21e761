package com.galveno.pushclock.music

import kotlinx.serialization.Serializable

/** One song of an iTunes Search API result; the names are the API's JSON fields. */
@Serializable
data class ITunesSong(
    val trackId: Long,
    val trackName: String,
    val artistName: String? = null,
    val artworkUrl100: String? = null,
    val previewUrl: String? = null,
)
