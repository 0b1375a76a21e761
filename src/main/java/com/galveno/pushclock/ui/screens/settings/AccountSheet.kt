/*
 * Shows the account settings sheet: its subscription status, sign-in state, account-ID copy,
 * sign-out and account deletion. AccountSheet reads its services from the container and collects
 * their flows as Compose state. It keeps local flags that decide which rows, dialogs and
 * sub-sheets appear. Click handlers only flip these flags, and the confirm buttons launch the
 * suspend calls in the composable's coroutine scope. Dialogs are composed after the scaffold, so
 * they stack above it. NotBackedUpCard is a private warning shown only to signed-out users.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.billing.SuperwallManager
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.account.AccountSignInSheet
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both the Manage Subscription row and the cancel survey's second callback open this page.
 */
private const val PLAY_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"

/**
 * The getter is composable, so it reads AppTheme.current on every access and follows the current
 * theme. It can only be read during composition.
 */
private val WarningOrange: Color
    @Composable get() = AppTheme.current.warning

/**
 * Settings → Account sheet. Self-contained: pulls deps via [rememberContainer]
 * (no prop plumbing).
 */
@Composable
fun AccountSheet(onDismiss: () -> Unit) {
    // The context and clipboard captured here are used later inside click handlers. Those handlers
    // cannot read composition locals themselves.
    val container = rememberContainer()
    val accountService = container.accountService
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // These two collections use no initialValue, so the flows must be StateFlows that already hold
    // a current value.
    val isAuthenticated by accountService.isAuthenticated.collectAsStateWithLifecycle()
    val email by accountService.currentUserEmail.collectAsStateWithLifecycle()
    // With initialValue false, the Subscription section stays hidden until the flow emits an
    // active state. The referral flags behave the same way.
    val isSubscribed by SuperwallManager.isActive.collectAsStateWithLifecycle(initialValue = false)
    val referralUnlocked by container.appPrefs.referralUnlocked.collectAsStateWithLifecycle(initialValue = false)
    val referralCode by container.appPrefs.referralCode.collectAsStateWithLifecycle(initialValue = "")

    // These flags use plain remember, so they reset whenever the sheet leaves composition or the
    // activity is recreated.
    var showSignIn by remember { mutableStateOf(false) }
    var showSignOutConfirm by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showCancelSurvey by remember { mutableStateOf(false) }
    // This flag is true only while a delete request is in flight. It makes the Delete Account row
    // ignore taps, so a second request can't be started.
    var deleteSubmitted by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    var didCopyAccountId by remember { mutableStateOf(false) }

    // Reset the "Copied" state after a short delay. Key on the flag so the effect re-keys
    // when copied becomes true and a fresh 1.5s timer starts.
    LaunchedEffect(didCopyAccountId) {
        // When the flag returns to false, the effect re-keys and does nothing. A second copy while
        // it is still true doesn't change the key, so the timer is not restarted. For example,
        // copying at 0s and again at 1s still reverts the label at 1.5s.
        if (didCopyAccountId) {
            delay(1500L)
            didCopyAccountId = false
        }
    }

    // Only the rows live inside the scaffold. Every dialog below is composed outside it.
    SheetScaffold(onDismiss = onDismiss) {
            // Header: "Account" + dismiss button.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Account"),
                    style = AppType.headline,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onDismiss) { Text("✕") }
            }

            // ─── Subscription block ─────────────────────────────────────────
            if (isSubscribed || referralUnlocked) {
                // The rows depend on the two flags. Referral only shows Free Access. Subscribed
                // only shows Cancel and Manage. Both show Free Access, divider, Cancel, divider,
                // Manage. With neither flag set, the section is skipped by the check above.
                SettingsSection(title = tr("Subscription")) {
                    // The trailing text falls back to the translated "Referral code" label when
                    // the stored code is null or blank.
                    if (referralUnlocked) {
                        SettingsRow(
                            icon = Icons.Filled.Redeem,
                            title = tr("Free Access"),
                            trailing = {
                                Text(
                                    referralCode.orEmpty().ifBlank { tr("Referral code") },
                                    style = AppType.subtext,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                        )
                    }
                    if (isSubscribed) {
                        // The divider is added only when a Free Access row sits above, so the
                        // section never starts with a divider.
                        if (referralUnlocked) {
                            SettingsRowDivider()
                        }
                        // This row doesn't cancel anything directly. It opens the survey sheet,
                        // which may then send the user to the store subscriptions page.
                        SettingsRow(
                            icon = Icons.Filled.Cancel,
                            title = tr("Cancel Subscription"),
                            onClick = { showCancelSurvey = true },
                        )
                        SettingsRowDivider()
                        SettingsNavRow(
                            icon = Icons.Filled.CreditCard,
                            title = tr("Manage Subscription"),
                            onClick = {
                                openUrl(context, PLAY_SUBSCRIPTIONS_URL)
                            },
                        )
                    }
                }
            }

            // ─── Account block ──────────────────────────────────────────────
            SettingsSection(title = tr("Account")) {
                // Signed-in row (only when an email is captured).
                if (isAuthenticated && !email.isNullOrBlank()) {
                    // The divider after this row exists only together with it, so the copy row
                    // leads the section when no email is known.
                    SettingsRow(
                        icon = Icons.Filled.Email,
                        title = tr("Signed In"),
                        trailing = {
                            Text(
                                email.orEmpty(),
                                style = AppType.subtext,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                    )
                    SettingsRowDivider()
                }
                // Copy account id (the analytics distinct id).
                SettingsRow(
                    icon = if (didCopyAccountId) Icons.Filled.Check else Icons.Filled.ContentCopy,
                    title = tr(if (didCopyAccountId) "Copied" else "Copy Account ID"),
                    onClick = {
                        val id = AnalyticsService.shared.distinctId
                        if (id != null) {
                            // When distinctId is null, nothing is copied and the label stays "Copy
                            // Account ID", because the flag isn't set.
                            clipboard.setText(AnnotatedString(id))
                            didCopyAccountId = true
                        }
                    },
                )
                SettingsRowDivider()
                // Signed-in users get Sign Out behind a confirmation dialog. Everyone else gets a
                // row that opens AccountSignInSheet.
                if (isAuthenticated) {
                    SettingsRow(
                        icon = Icons.AutoMirrored.Filled.ExitToApp,
                        title = tr("Sign Out"),
                        onClick = { showSignOutConfirm = true },
                    )
                } else {
                    SettingsNavRow(
                        icon = Icons.Filled.PersonAdd,
                        title = tr("Sign In or Create Account"),
                        onClick = { showSignIn = true },
                    )
                }
            }

            // This check and the next are exact opposites on isAuthenticated. Signed-out users see
            // the backup warning, and signed-in users see the Danger Zone instead.
            if (!isAuthenticated) {
                NotBackedUpCard()
            }

            if (isAuthenticated) {
                SettingsSection(title = tr("Danger Zone")) {
                    SettingsRow(
                        icon = Icons.Filled.Delete,
                        title = tr("Delete Account"),
                        titleColor = MaterialTheme.colorScheme.error,
                        onClick = {
                            if (!deleteSubmitted) showDeleteConfirm = true
                        },
                        trailing = if (deleteSubmitted) {
                            { Text("") }
                        } else null,
                    )
                }
            }
    }

    // ─── Dialogs ────────────────────────────────────────────────────────
    if (showSignIn) AccountSignInSheet(onDismiss = { showSignIn = false })

    if (showCancelSurvey) {
        // The callbacks are positional. The first only hides the survey. The second hides it and
        // then opens the store subscriptions page.
        CancelSubscriptionSurveySheet(
            { showCancelSurvey = false },
            {
                showCancelSurvey = false
                openUrl(context, PLAY_SUBSCRIPTIONS_URL)
            },
        )
    }

    if (showSignOutConfirm) {
        // The confirm button hides the dialog before launching signOut. The row then switches to
        // Sign In once isAuthenticated emits false.
        AlertDialog(
            onDismissRequest = { showSignOutConfirm = false },
            title = { Text(tr("Sign Out")) },
            text = { Text(tr("Are you sure you want to sign out?")) },
            confirmButton = {
                TextButton(onClick = {
                    showSignOutConfirm = false
                    scope.launch { accountService.signOut() }
                }) { Text(tr("Sign Out")) }
            },
            dismissButton = {
                TextButton(onClick = { showSignOutConfirm = false }) { Text(tr("Cancel")) }
            },
        )
    }

    if (showDeleteConfirm) {
        // Confirming sets deleteSubmitted before the coroutine starts, so the row is locked from
        // the tap onward. The finally block clears the flag on success and on failure alike.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            title = { Text(tr("Delete Account")) },
            text = {
                Text(tr("This permanently deletes your account and its data."))
            },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    deleteSubmitted = true
                    scope.launch {
                        try {
                            accountService.deleteAccount()
                        } catch (e: Exception) {
                            // A failure with no message falls back to the exception's toString.
                            // Any non-null value here opens the error dialog below.
                            deleteError = e.message ?: e.toString()
                        } finally {
                            deleteSubmitted = false
                        }
                    }
                }) { Text(tr("Delete")) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text(tr("Cancel")) }
            },
        )
    }

    // The dialog shows whenever deleteError holds a message. Both dismissing it and pressing OK
    // clear the message, which hides the dialog.
    deleteError?.let { msg ->
        AlertDialog(
            onDismissRequest = { deleteError = null },
            title = { Text(tr("Couldn't delete account")) },
            text = { Text(msg) },
            confirmButton = {
                TextButton(onClick = { deleteError = null }) { Text("OK") }
            },
        )
    }
}

@Composable
private fun NotBackedUpCard() {
    // The background is the theme warning colour at 12% alpha, with the full colour used for the
    // icon. Padding is applied after background, so the tint fills the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = WarningOrange.copy(alpha = 0.12f),
                shape = AppShapes.card,
            )
            .padding(Spacing.md),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = WarningOrange,
            modifier = Modifier.size(18.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                tr("Your data isn't backed up"),
                style = AppType.headline,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                tr("Delete PushClock and your alarms, streak & badges are gone for good. Sign in to keep them safe."),
                style = AppType.subtext,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    // This 4dp box is a separate child emitted after the card, which adds a small gap below it in
    // the parent layout.
    Box(Modifier.size(4.dp))
}
