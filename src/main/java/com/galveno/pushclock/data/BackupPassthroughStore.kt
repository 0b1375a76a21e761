package com.galveno.pushclock.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Stash of server-side alarm and completion JSON, so fields the local model
 * doesn't carry can be overlaid back onto the local canonical form via
 * [overlayAlarms] / [overlayCompletions].
 *
 * Each entry is always stored whole (latest write replaces). Alarms are
 * matched by `id`.
 */
class BackupPassthroughStore(private val context: Context) {

    /**
     * Latest server download. Each entry is replaced by its argument; a null
     * argument removes that entry.
     */
    suspend fun record(alarms: JsonArray?, completions: JsonObject?) {
        // Both entries change in one edit call, so they are updated together or not at all.
        context.backupPassthroughStore.edit { p ->
            if (alarms != null) p[REMOTE_ALARMS] = alarms.toString() else p.remove(REMOTE_ALARMS)
            if (completions != null) p[REMOTE_COMPLETIONS] = completions.toString() else p.remove(REMOTE_COMPLETIONS)
        }
    }

    /** Wipe both entries. */
    suspend fun clear() {
        context.backupPassthroughStore.edit { p ->
            p.remove(REMOTE_ALARMS)
            p.remove(REMOTE_COMPLETIONS)
        }
    }

    /**
     * Overlay remote pass-through alarms onto [local] (matched by lowercased
     * `id`). [local]'s own fields win on collision. No current pass-through
     * → [local] unchanged.
     */
    suspend fun overlayAlarms(local: JsonArray): JsonArray {
        val remote = readArray(REMOTE_ALARMS) ?: return local
        // Remote objects without an id are skipped. With duplicate ids, toMap keeps the last one.
        val remoteById = remote.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Lowercasing on both sides makes id matching case-insensitive.
            val id = o["id"]?.jsonPrimitive?.contentOrNullSafe()?.lowercase()
                ?: return@mapNotNull null
            id to o
        }.toMap()
        if (remoteById.isEmpty()) return local
        return buildJsonArray {
            local.forEach { el ->
                val obj = el as? JsonObject
                // Non-object elements pass through unchanged and keep their position.
                if (obj == null) { add(el); return@forEach }
                val id = obj["id"]?.jsonPrimitive?.contentOrNullSafe()?.lowercase()
                val extras = id?.let { remoteById[it] }
                // In extras + obj the right-hand map wins, so local fields override remote ones.
                // For example, local {"id":"A","t":7} and remote {"id":"a","t":6,"x":1} give
                // {"id":"A","t":7,"x":1}. Remote alarms with no local match are dropped.
                add(if (extras != null) JsonObject(extras + obj) else obj)
            }
        }
    }

    /**
     * Overlay remote pass-through completions: union by id, local entry wins
     * on collision.
     */
    suspend fun overlayCompletions(local: JsonObject): JsonObject {
        val remote = readObject(REMOTE_COMPLETIONS) ?: return local
        // Local wins on shared ids, and remote-only ids are kept.
        return JsonObject(remote + local)
    }

    private suspend fun readArray(key: Preferences.Key<String>): JsonArray? {
        val raw = context.backupPassthroughStore.data.first()[key] ?: return null
        // Malformed JSON or a non-array yields null, which counts as no pass-through.
        return runCatching { Json.parseToJsonElement(raw) as? JsonArray }.getOrNull()
    }

    private suspend fun readObject(key: Preferences.Key<String>): JsonObject? {
        val raw = context.backupPassthroughStore.data.first()[key] ?: return null
        return runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
    }
}

/**
 * Holds the raw alarms and completions JSON from an imported backup.
 */
internal val Context.backupPassthroughStore: DataStore<Preferences> by preferencesDataStore(name = "backup_passthrough")
internal val REMOTE_ALARMS = stringPreferencesKey("remote_alarms_json")
internal val REMOTE_COMPLETIONS = stringPreferencesKey("remote_completions_json")

/**
 * JsonNull's content is the literal text "null", so this returns a Kotlin null instead and a JSON
 * null is never read as that word.
 */
internal fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content
