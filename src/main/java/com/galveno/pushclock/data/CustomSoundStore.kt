package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.galveno.pushclock.audio.AudioTrimmer
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.CustomSound
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val Context.customSoundDataStore by preferencesDataStore(name = "custom_sounds")

private val SOUNDS_KEY = stringPreferencesKey("custom_sounds_json")

/**
 * Owns the user's custom alarm sounds: the trimmed audio files (stored privately in
 * filesDir/sounds) plus their metadata list persisted as JSON in DataStore.
 * In-memory state is exposed as StateFlow.
 */
class CustomSoundStore(private val context: Context) {

    // SupervisorJob keeps one failed persist from cancelling the scope and its later launches.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Stored entries with fields that CustomSound lacks still decode instead of failing the whole
    // list.
    private val json = Json { ignoreUnknownKeys = true }
    private val soundsDir = File(context.filesDir, "sounds").apply { mkdirs() }

    private val _sounds = MutableStateFlow<List<CustomSound>>(emptyList())
    val sounds: StateFlow<List<CustomSound>> = _sounds.asStateFlow()

    init {
        scope.launch {
            // Loads once, asynchronously. Until this finishes, sounds is empty, and missing or
            // undecodable JSON also leaves it empty.
            val raw = context.customSoundDataStore.data.first()[SOUNDS_KEY]
            _sounds.value = raw?.let {
                runCatching { json.decodeFromString<List<CustomSound>>(it) }.getOrNull()
            } ?: emptyList()
        }
    }

    fun soundFor(id: String): CustomSound? = _sounds.value.find { it.id == id }

    /** The custom sound we already saved for a given track, if any. */
    fun soundForTrack(trackId: Long): CustomSound? = _sounds.value.find { it.trackId == trackId }

    // Must match the file name that add writes.
    fun fileFor(id: String): File = File(soundsDir, "$id.m4a")

    /**
     * Trims [source] to [startMs, endMs] — capped at 30 seconds — and registers it.
     * Returns the created sound, or null if the trim failed.
     */
    suspend fun add(
        name: String,
        source: File,
        startMs: Long,
        endMs: Long,
        artistName: String? = null,
        artworkUrl: String? = null,
        trackId: Long? = null,
    ): CustomSound? = withContext(Dispatchers.IO) {
        val id = UUID.randomUUID().toString()
        val output = File(soundsDir, "$id.m4a")
        // The clip is capped at 30 seconds past startMs. For example, startMs 10_000 and endMs
        // 60_000 trim to 10_000..40_000.
        val cappedEndMs = minOf(endMs, startMs + 30_000L)
        val duration = AudioTrimmer.trim(source, output, startMs, cappedEndMs)
        // A non-positive duration or a missing file means the trim failed. Any partial output is
        // removed so no orphan file stays in soundsDir.
        if (duration <= 0L || !output.exists()) {
            output.delete()
            null
        } else {
            val sound = CustomSound(
                id,
                name.trim().ifEmpty { "Custom Sound" },
                "$id.m4a",
                duration,
                System.currentTimeMillis(),
                artistName,
                artworkUrl,
                trackId,
            )
            // add persists before returning, unlike rename and delete, which launch persistence
            // and return at once.
            _sounds.value = _sounds.value + sound
            persist()
            sound
        }
    }

    /** Trims and registers [file] like [add]; returns it as a custom alarm sound, or null on failure. */
    suspend fun save(file: File, name: String, startMs: Long, endMs: Long): AlarmSound? =
        add(name, file, startMs, endMs)?.let { AlarmSound.custom(it.id) }

    fun rename(id: String, name: String) {
        val trimmed = name.trim()
        // A blank name is ignored rather than stored.
        if (trimmed.isEmpty()) return
        _sounds.value = _sounds.value.map { if (it.id == id) it.copy(name = trimmed) else it }
        scope.launch { persist() }
    }

    fun delete(id: String) {
        // The file is removed before the metadata, and a failed delete is not reported.
        fileFor(id).delete()
        _sounds.value = _sounds.value.filterNot { it.id == id }
        scope.launch { persist() }
    }

    private suspend fun persist() {
        context.customSoundDataStore.edit {
            // Edits run one at a time, so writing the latest in-memory list keeps the last edit current.
            it[SOUNDS_KEY] = json.encodeToString(_sounds.value)
        }
    }
}
