package com.galveno.pushclock.verification

import android.graphics.Bitmap
import com.galveno.pushclock.backend.SupabaseProvider
import io.github.jan.supabase.functions.functions
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Camera / photo verification methods:
 *
 *  * **Object Hunt**   — `verify-photo-object` edge function; Passed when offline.
 *  * **Meme**          — `verify-meme` comparing the selfie with the meme; Passed when offline.
 *  * **Touching Grass / Bed Made / Sky** — edge function, else an on-device scene-label check.
 *  * **Custom Photo / Drawing** — edge function when online, Passed when offline.
 *
 * Transport: these send `JsonObject` bodies via
 * `functions.invoke { setBody(json.encodeToString(...)) }` and parse replies with
 * `json.parseToJsonElement`.
 */
object PhotoVerifiers {

    /**
     * If the remote check gives no verdict (offline, bad reply), the attempt passes.
     */
    suspend fun objectHunt(bitmap: Bitmap, target: String): PhotoVerificationOutcome =
        remote("verify-photo-object", bitmap, mapOf("target" to target), "contains_object")
            ?: PhotoVerificationOutcome.Passed("Saved offline and counted automatically.")

    suspend fun customPhoto(bitmap: Bitmap, prompt: String): PhotoVerificationOutcome =
        remote("verify-custom-photo", bitmap, mapOf("target" to prompt), "matches")
            ?: PhotoVerificationOutcome.Passed("Saved offline and counted automatically.")

    suspend fun drawing(bitmap: Bitmap, prompt: String): PhotoVerificationOutcome =
        remote("verify-drawing", bitmap, mapOf("prompt" to prompt), "matches")
            ?: PhotoVerificationOutcome.Passed("Saved offline and counted automatically.")

    /**
     * Without a remote verdict, on-device labels decide, so this can still fail offline.
     */
    suspend fun madeBed(bitmap: Bitmap): PhotoVerificationOutcome =
        remote("verify-bed", bitmap, emptyMap(), "is_made")
            ?: sceneFallback(bitmap, BED_LABELS, "Tidy it up and try again.")

    suspend fun touchGrass(bitmap: Bitmap): PhotoVerificationOutcome =
        remote("verify-touch-grass", bitmap, emptyMap(), "is_touching")
            ?: sceneFallback(bitmap, GRASS_LABELS, "We can't tell you're touching grass.")

    /**
     * Sky photo check: the `is_sky` answer of the `verify-sky-photo` edge
     * function, else an on-device sky-label fallback.
     */
    suspend fun skyPhoto(bitmap: Bitmap): PhotoVerificationOutcome =
        remote("verify-sky-photo", bitmap, emptyMap(), "is_sky")
            ?: sceneFallback(
                bitmap,
                SKY_LABELS,
                "We don't see the sky. Point your camera up and try again.",
            )

    /**
     * Meme match. The user's [selfie] and the meme [bitmap] both go to the
     * vision matcher (`verify-meme`); when offline, the attempt passes.
     */
    suspend fun meme(selfie: Bitmap, bitmap: Bitmap): PhotoVerificationOutcome =
        remoteMeme(selfie, bitmap)
            ?: PhotoVerificationOutcome.Passed("Saved offline and counted automatically.")

    /**
     * POSTs [bitmap] (+ [extra] fields) to [function]; returns null when offline or when the
     * reply has no usable [passKey], and [PhotoVerificationOutcome.Error] on timeout or request
     * failure.
     */
    private suspend fun remote(
        function: String,
        bitmap: Bitmap,
        extra: Map<String, String>,
        passKey: String,
    ): PhotoVerificationOutcome? {
        // With no backend client, the call counts as offline and returns null right away, before
        // the image is encoded.
        val client = SupabaseProvider.client ?: return null
        val body = buildJsonObject {
            put("image", encodeJpegBase64(bitmap))
            // The extra fields go in after "image", so an extra key named "image" would replace
            // the photo.
            for ((k, v) in extra) put(k, v)
        }
        // Waits at most 12 seconds. A timeout or a thrown request error is an Error outcome, never
        // Failed.
        val text = withTimeoutOrNull(12_000) {
            runCatching {
                client.functions.invoke(function) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(JsonObject.serializer(), body))
                    // Pin the request to the functions client's default region.
                    header("x-region", client.functions.config.defaultRegion.value)
                }.bodyAsText()
            }.getOrNull()
        } ?: return PhotoVerificationOutcome.Error(CALL_FAILED)
        // A reply that is malformed or isn't a JSON object gives null, the same as no reply.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return null
        // Any value that isn't a JSON boolean, including a missing key or null, turns into null
        // here, so the caller uses its fallback instead of treating it as a failure.
        val match = (obj[passKey] as? JsonPrimitive)?.let { runCatching { it.boolean }.getOrNull() }
            ?: return null
        // A missing or null "reason" becomes an empty string, so Passed or Failed always carries a
        // non-null message.
        val reason = obj["reason"]?.jsonPrimitive?.contentOrNull.orEmpty()
        return if (match) PhotoVerificationOutcome.Passed(reason) else PhotoVerificationOutcome.Failed(reason)
    }

    /**
     * Works like remote, but sends two images under "userImage" and "memeImage" and always reads
     * "matches".
     */
    private suspend fun remoteMeme(
        selfie: Bitmap,
        bitmap: Bitmap,
    ): PhotoVerificationOutcome? {
        val client = SupabaseProvider.client ?: return null
        val body = buildJsonObject {
            put("userImage", encodeJpegBase64(selfie))
            put("memeImage", encodeJpegBase64(bitmap))
        }
        val text = withTimeoutOrNull(12_000) {
            runCatching {
                client.functions.invoke("verify-meme") {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(JsonObject.serializer(), body))
                    header("x-region", client.functions.config.defaultRegion.value)
                }.bodyAsText()
            }.getOrNull()
        } ?: return PhotoVerificationOutcome.Error(CALL_FAILED)
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return null
        val match = (obj["matches"] as? JsonPrimitive)?.let { runCatching { it.boolean }.getOrNull() }
            ?: return null
        val reason = obj["reason"]?.jsonPrimitive?.contentOrNull.orEmpty()
        return if (match) PhotoVerificationOutcome.Passed(reason) else PhotoVerificationOutcome.Failed(reason)
    }

    /** On-device scene-label check: pass if a label matching an accept word scores ≥ 0.3. */
    private suspend fun sceneFallback(
        bitmap: Bitmap,
        accept: Set<String>,
        failReason: String,
    ): PhotoVerificationOutcome {
        val labels = imageLabels(bitmap)
        // Labels are matched by case-insensitive substring, so "Grassland" matches "Grass". A
        // score of exactly 0.3 passes. An empty label list fails.
        val passed = labels.any { (label, score) ->
            score >= 0.3f && accept.any { label.contains(it, ignoreCase = true) }
        }
        // An on-device pass carries no reason. A fail shows the caller's text.
        return if (passed) PhotoVerificationOutcome.Passed() else PhotoVerificationOutcome.Failed(failReason)
    }

    /** Shown when a verify call fails or times out. */
    private const val CALL_FAILED = "Check your connection and try again."

    /**
     * Entries are matched as substrings, so "Bed" also matches labels like "Bedding".
     */
    private val BED_LABELS = setOf("Bed", "Bedroom", "Furniture", "Pillow", "Bedding", "Mattress", "Couch")
    private val GRASS_LABELS = setOf("Grass", "Plant", "Lawn", "Tree", "Leaf", "Garden", "Meadow", "Field", "Park", "Flower")
    // Accept the whole family of sky-related scene labels.
    private val SKY_LABELS = setOf("Sky", "Cloud", "Sunset", "Sunrise", "Atmosphere", "Horizon", "Sun", "Daytime", "Dusk")
}
