package com.galveno.pushclock.music

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Song search through the iTunes Search API. Its base URL is a setting (system property
 * `pushclock.itunesBaseUrl`), the real service's address by default.
 */
object ITunesSongSearch {
    private val baseUrl: String
        get() = System.getProperty("pushclock.itunesBaseUrl", "https://itunes.apple.com").trimEnd('/')

    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class SearchResponse(val results: List<ITunesSong> = emptyList())

    /** Songs matching [term] that have a preview; an empty list when none match, null on failure. */
    suspend fun search(term: String): List<ITunesSong>? = withContext(Dispatchers.IO) {
        runCatching {
            val query = URLEncoder.encode(term, "UTF-8")
            val body = get("$baseUrl/search?term=$query&media=music&entity=song&limit=25").decodeToString()
            json.decodeFromString<SearchResponse>(body).results.filter { it.previewUrl != null }
        }.getOrNull()
    }

    /** Downloads [song]'s preview clip into a temp file (the caller deletes it); null on failure. */
    suspend fun downloadPreview(context: Context, song: ITunesSong): File? = withContext(Dispatchers.IO) {
        val url = song.previewUrl ?: return@withContext null
        runCatching {
            val file = File(context.cacheDir, "itunes-preview-${song.trackId}.m4a")
            file.writeBytes(get(url))
            file
        }.getOrNull()
    }

    private fun get(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode} for $url")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private const val TIMEOUT_MS = 15_000
}
