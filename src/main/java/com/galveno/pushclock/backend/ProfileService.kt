/*
 * Keeps the signed-in user's profile row in a StateFlow and writes profile changes and avatar
 * images to the Supabase backend. Every call keys on the user id from AccountService.
 * refreshMyProfile reads the row into myProfile, and upsertProfile writes a row and mirrors it
 * locally. uploadAvatar stores a JPEG in storage and returns its public URL. The write methods
 * throw when signed out or without a client, while refresh fails quietly.
 */
package com.galveno.pushclock.backend

import android.util.Log
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The caller's own profile (name + avatar).
 */
class ProfileService(private val accountService: AccountService) {

    private val _myProfile = MutableStateFlow<UserProfile?>(null)
    val myProfile: StateFlow<UserProfile?> = _myProfile.asStateFlow()

    suspend fun refreshMyProfile() {
        val userId = accountService.currentUserId.value
        if (userId == null) {
            _myProfile.value = null
            return
        }
        // Without a client the cached profile stays as it is, unlike the signed-out case, which
        // clears it.
        val client = SupabaseProvider.client ?: return
        try {
            // If no row exists, firstOrNull stores null.
            _myProfile.value = client.postgrest.from(TABLE)
                .select { filter { eq("id", userId) }; limit(1) }
                .decodeList<UserProfile>()
                .firstOrNull()
        } catch (e: Exception) {
            // Rethrows if the coroutine was cancelled, so cancellation is not logged as a fetch
            // failure. Any other error keeps the previous profile value.
            currentCoroutineContext().ensureActive()
            Log.w(TAG, "profile fetch failed", e)
        }
    }

    suspend fun upsertProfile(displayName: String?, avatarUrl: String?) {
        val userId = accountService.currentUserId.value
            ?: error("Not signed in")
        val client = SupabaseProvider.client ?: error("Backend unavailable")
        val profile = UserProfile(id = userId, displayName = displayName, avatarUrl = avatarUrl)
        // Conflicting on id makes this update the user's existing row rather than insert a second
        // one.
        client.postgrest.from(TABLE).upsert(profile) { onConflict = "id" }
        // This runs only after the upsert returns, so a thrown error leaves the cached value
        // unchanged.
        _myProfile.value = profile
    }

    // Upload replaces in place (same path, upsert); the cache-buster query param
    // defeats any stale CDN copy so the new picture shows immediately.
    suspend fun uploadAvatar(jpegBytes: ByteArray): String {
        val userId = accountService.currentUserId.value
            ?: error("Not signed in")
        val client = SupabaseProvider.client ?: error("Backend unavailable")
        val bucket = client.storage.from(BUCKET)
        // Each user has one fixed path, so every upload overwrites the previous avatar.
        val path = "$userId/avatar.jpg"
        bucket.upload(path, jpegBytes) {
            upsert = true
            contentType = ContentType.Image.JPEG
        }
        // The version is whole seconds, so 12345678 ms gives v=12345. Two uploads within the same
        // second share a URL.
        val url = "${bucket.publicUrl(path)}?v=${System.currentTimeMillis() / 1000}"
        Log.i(TAG, "avatar uploaded — bytes=${jpegBytes.size}")
        return url
    }

    private companion object {
        const val TAG = "ProfileService"
        const val TABLE = "profiles"
        const val BUCKET = "avatars"
    }
}
