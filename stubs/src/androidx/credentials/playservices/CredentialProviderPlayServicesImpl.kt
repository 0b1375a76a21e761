// Stands in for the Google sign-in service (androidx.credentials' Play-services provider over Google Play services),
// which these machines lack. Credential Manager finds it through the manifest meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY; it answers a Google ID-token request for one test account with an
// unsigned JWT from the local backend replacement's stand-in issuer (stubs/servers/backend.js), carrying the request's
// nonce. The account is a setting: system properties pushclock.testGoogleSub / pushclock.testGoogleEmail.
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class CredentialProviderPlayServicesImpl(private val context: Context) : CredentialProvider {
    /**
     * Always true here, while the library's provider reports whether Google Play services is
     * available on the device.
     */
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // No sign-in screen is shown and cancellationSignal is ignored: a request with a Google ID
        // option is answered at once with a locally built token, while the library's provider goes
        // through Google Play services.
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("no Google ID option in the request")) }
            return
        }
        val sub = System.getProperty("pushclock.testGoogleSub", "test-account-1")
        val email = System.getProperty("pushclock.testGoogleEmail", "test@example.com")
        val nowS = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", System.getProperty("pushclock.testGoogleIssuer", "local-google-stand-in"))
            .put("sub", sub)
            .put("email", email)
            .put("aud", option.serverClientId)
            .put("iat", nowS)
            .put("exp", nowS + 3600)
        option.nonce?.let { payload.put("nonce", it) }
        val token = b64u("""{"alg":"none","typ":"JWT"}""") + "." + b64u(payload.toString()) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Every create request fails here, while the library's provider hands password and passkey
        // creation to Google Play services.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("not supported by the stand-in")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        // Reports success without clearing anything, while the library's provider clears the
        // credential state through Google Play services.
        executor.execute { callback.onResult(null) }
    }

    private fun b64u(text: String): String =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
