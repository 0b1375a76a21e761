package com.galveno.pushclock.backend

import android.content.Context
import android.util.Log
import androidx.credentials.exceptions.GetCredentialException
import com.galveno.pushclock.analytics.AnalyticsService
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The thin Supabase-Auth facade. Owns the Google-Sign-In →
 * `signInWith(IDToken)` exchange and surfaces isAuthenticated / currentUserId /
 * currentUserEmail as [StateFlow]s the Compose layer collects.
 *
 * On launch we await auth initialization and read currentSessionOrNull.
 */
class AccountService(private val appContext: Context) {

    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    /** Lowercased user id. Null until a session is restored or set in-memory. */
    private val _currentUserId = MutableStateFlow<String?>(null)
    val currentUserId: StateFlow<String?> = _currentUserId.asStateFlow()

    private val _currentUserEmail = MutableStateFlow<String?>(null)
    val currentUserEmail: StateFlow<String?> = _currentUserEmail.asStateFlow()

    /**
     * Hook fired right after a Google sign-in completes.
     */
    @Volatile var onSignedIn: () -> Unit = {}

    /**
     * Hook fired after sign-out or account deletion clears the local session state.
     */
    @Volatile var onSignedOut: suspend () -> Unit = {}

    val isAvailable: Boolean
        get() = SupabaseProvider.client != null && !GOOGLE_WEB_CLIENT_ID.isBlank()

    /**
     * Kicks supabase-kt auth init. Safe to call when the backend isn't
     * configured — bails early.
     */
    suspend fun bootstrap() {
        val client = SupabaseProvider.client ?: return
        // Auth initialization must finish before the session read, or a session restored from
        // storage may not be loaded yet. Any failure here clears all three flows, leaving the app
        // signed out.
        runCatching {
            client.auth.awaitInitialization()
            client.auth.currentSessionOrNull()
        }.onSuccess { session ->
            _isAuthenticated.value = session?.user != null
            _currentUserId.value = session?.user?.id?.lowercase()
            _currentUserEmail.value = session?.user?.email
            // A surviving session means we were signed in; open the analytics
            // person profile for this user.
            if (session?.user != null) {
                AnalyticsService.shared.openPersonProfile()
            }
            BackupLog.sync(if (session?.user != null) "bootstrap: signed in" else "bootstrap: signed out")
        }.onFailure { error ->
            clearState()
            BackupLog.failure("bootstrap failed", error)
        }
    }

    /**
     * Run the Google sign-in flow and exchange the ID token with Supabase.
     * Returns "google" on success; null when no ID token was obtained;
     * throws when the backend is not configured or no session results.
     */
    @Throws(GetCredentialException::class)
    suspend fun signInWithGoogle(context: Context): String? {
        val client = SupabaseProvider.client
            ?: throw IllegalStateException("Supabase is not configured (SUPABASE_URL / SUPABASE_ANON_KEY missing)")
        if (GOOGLE_WEB_CLIENT_ID.isBlank()) {
            throw IllegalStateException("GOOGLE_WEB_CLIENT_ID is missing from local.properties")
        }
        // No token yields null and leaves auth state untouched.
        val tokens = GoogleSignInHelper.requestIdToken(context, GOOGLE_WEB_CLIENT_ID) ?: return null

        Log.i(TAG, "exchanging Google ID token with Supabase…")
        client.auth.signInWith(IDToken) {
            idToken = tokens.idToken
            provider = Google
            // The raw nonce is sent so Supabase can match it against the nonce claim in the ID
            // token.
            nonce = tokens.rawNonce
        }

        val user = client.auth.currentUserOrNull()
            ?: throw IllegalStateException("Supabase returned no session after signInWith(IDToken)")
        _isAuthenticated.value = true
        _currentUserId.value = user.id.lowercase()
        _currentUserEmail.value = user.email
        Log.i(TAG, "signed in as ${user.email}")
        BackupLog.sync("signed in with google")
        AnalyticsService.shared.openPersonProfile()
        // Notify listeners of the completed sign-in.
        onSignedIn()
        return "google"
    }

    suspend fun signOut() {
        // A failed remote sign-out is only logged; local state is still cleared and onSignedOut
        // still fires. With no client configured, this just clears local state.
        runCatching { SupabaseProvider.client?.auth?.signOut() }
            .onFailure { BackupLog.failure("sign-out failed", it) }
        clearState()
        // Runs after clearState, so listeners already see a null user id.
        onSignedOut()
        BackupLog.sync("signed out")
    }

    /**
     * Permanently delete the signed-in account: sweep the user's avatar files,
     * call the `delete_current_user` RPC, then sign out and clear local state.
     */
    suspend fun deleteAccount() {
        val client = SupabaseProvider.client ?: throw IllegalStateException("Backend unavailable")
        val userId = _currentUserId.value ?: throw IllegalStateException("Not authenticated")
        // A failed avatar sweep is logged and deletion still goes ahead.
        runCatching {
            val avatars = client.storage.from("avatars")
            val blobs = avatars.list(userId)
                .map { "$userId/${it.name}" }
            // An empty folder skips the delete call.
            if (blobs.isNotEmpty()) avatars.delete(blobs)
        }.onFailure { BackupLog.failure("avatar sweep failed", it) }

        // Not wrapped: if the RPC throws, local state and the session stay as they were and the
        // caller gets the error.
        client.postgrest.rpc("delete_current_user")
        // Failure here is ignored silently; local state is cleared regardless.
        runCatching { client.auth.signOut() }
        clearState()
        onSignedOut()
        BackupLog.sync("account deleted")
    }

    private fun clearState() {
        _isAuthenticated.value = false
        _currentUserId.value = null
        _currentUserEmail.value = null
    }

    private companion object {
        const val TAG = "PushClockAuth"
        // A setting (system property), as BuildConfig would carry it from local.properties; blank = off.
        val GOOGLE_WEB_CLIENT_ID: String get() = System.getProperty("pushclock.googleWebClientId", "")
    }
}
