/*
 * Renders a Google sign-in button that runs the sign-in call on a coroutine tied to the
 * composition. While the call runs, a spinner replaces the label, and an error line fades in below
 * the button if the call throws. A non-null result is treated as the sign-in method: it is written
 * to analytics user properties along with the current email, then passed to the caller's callback.
 * A null result is only logged and shows no error. The busy flag blocks overlapping attempts and
 * is cleared on every exit path.
 */
package com.galveno.pushclock.ui.account

import android.content.Context
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.R
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.backend.AccountService
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.rememberAccountService
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

private const val TAG = "PushClockAuth"

/**
 * Google sign-in button. On success, writes the `has_account` /
 * `account_method` / `email` user properties and passes the returned
 * sign-in method to [onSignedIn]. Failures show a message below the button.
 */
@Composable
fun AccountAuthButtons(modifier: Modifier = Modifier, onSignedIn: (String) -> Unit) {
    val accounts = rememberAccountService()
    val context = LocalContext.current
    // This scope is cancelled when the composable leaves the composition, which surfaces in the
    // coroutine as the CancellationException handled below.
    val scope = rememberCoroutineScope()

    var isBusy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The string is translated during composition, so the coroutine, which runs outside
    // composition, only uses the ready-made text.
    val genericFailed = tr("Sign-in failed. Try again.")

    fun startSignIn() {
        // The button is also disabled while busy, but this guard still stops a second launch from
        // clicks that arrive before recomposition.
        if (isBusy) return
        isBusy = true
        // Clearing the old error here makes it fade out as soon as a retry starts.
        errorMessage = null
        scope.launch {
            try {
                val credential = accounts.signInWithGoogle(context)
                if (credential != null) {
                    // Properties are written before onSignedIn, so analytics already reflects the
                    // account when the caller moves on. The email is read at this moment and may
                    // be null, in which case it is left out.
                    writeAccountPersonProperties(
                        method = credential,
                        email = accounts.currentUserEmail.value,
                    )
                    onSignedIn(credential)
                } else {
                    // Null means no sign-in happened, so errorMessage stays null and the button
                    // simply becomes usable again.
                    Log.i(TAG, "sign-in returned no credential — treated as user cancellation")
                }
            } catch (e: CancellationException) {
                Log.w(TAG, "sign-in coroutine cancelled before completing")
                // Cancellation is rethrown so it propagates normally instead of appearing as a
                // sign-in error. The finally block still clears the busy flag.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "sign-in failed", e)
                // Any other exception shows only the generic message, and the details go to the
                // log.
                errorMessage = genericFailed
            } finally {
                // This runs after success, a null result, a failure and a cancellation alike, so
                // the button can never stay disabled.
                isBusy = false
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Google
        OutlinedButton(
            onClick = ::startSignIn,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .alpha(if (isBusy) 0.5f else 1f),
            enabled = !isBusy,
            shape = CircleShape,
            colors =
                ButtonDefaults.outlinedButtonColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // The spinner replaces the row inside the fixed 54dp button, so the layout height
            // stays the same while busy.
            if (isBusy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    strokeWidth = 2.dp,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.logo_google),
                        /* decorative — adjacent Text carries meaning */
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                    )
                    Text(
                        text = tr("Sign in with Google"),
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        AnimatedVisibility(
            visible = errorMessage != null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // During fade-out, errorMessage is already null, so the empty-string fallback is what
            // is drawn while the text disappears.
            Text(
                text = errorMessage ?: "",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = AppType.caption,
            )
        }
    }
}

/**
 * Sets the `has_account` / `account_method` (and `email` when known)
 * user properties on the shared analytics service.
 */
fun writeAccountPersonProperties(method: String, email: String?) {
    // Every value is a string. For example, method "google" with email null gives
    // {has_account=true, account_method=google}, with no email key.
    AnalyticsService.shared.setUserProperties(
        buildMap {
            put("has_account", "true")
            put("account_method", method)
            if (email != null) put("email", email)
        },
    )
}
