package com.galveno.pushclock.backend

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.UUID

/**
 * Asks Credential Manager for a Google ID token. The token carries the SHA-256 of a fresh raw
 * nonce; the raw nonce goes to Supabase, which hashes it and compares.
 */
object GoogleSignInHelper {
    class Tokens(val idToken: String, val rawNonce: String?)

    /** Null when the user cancels or no Google ID token comes back; other failures throw. */
    suspend fun requestIdToken(context: Context, webClientId: String): Tokens? {
        val rawNonce = UUID.randomUUID().toString()
        val hashedNonce = MessageDigest.getInstance("SHA-256")
            .digest(rawNonce.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(webClientId)
            .setFilterByAuthorizedAccounts(false)
            .setNonce(hashedNonce)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val credential = try {
            CredentialManager.create(context).getCredential(context, request).credential
        } catch (e: GetCredentialCancellationException) {
            return null
        }
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return null
        }
        return Tokens(GoogleIdTokenCredential.createFrom(credential.data).idToken, rawNonce)
    }
}
