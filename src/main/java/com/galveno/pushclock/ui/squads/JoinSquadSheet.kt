/*
 * Shows a sheet for one pending squad invite: it refreshes the user's profile, fetches the invite
 * preview, and renders a loading, load-error, preview-and-join or joined view from that state.
 * Joining first writes a profile when none is loaded, then calls the squad service and switches to
 * the success view. All state is held in remembered Compose state, so a fresh composition starts
 * from loading again. The join action depends on the preview, because canJoin stays false until a
 * preview exists.
 */
package com.galveno.pushclock.ui.squads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.squads.PendingSquadInvite
import com.galveno.pushclock.squads.SquadInvitePreview
import com.galveno.pushclock.squads.SquadServiceError
import com.galveno.pushclock.squads.SquadServiceException
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.screens.settings.SheetScaffold
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.i18n.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Sheet that previews a squad invite and lets the user join it.
 */
@Composable
fun JoinSquadSheet(invite: PendingSquadInvite, onDismiss: () -> Unit) {
    // Both services come from the shared container, and the same two instances are used for
    // loading and for joining.
    val container = rememberContainer()
    val squadService = container.squadService
    val profileService = container.profileService
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val performHaptic = rememberHapticPerformer()

    // A null preview means it is still loading or has failed; errorText tells the two apart in the
    // layout below.
    var preview by remember { mutableStateOf<SquadInvitePreview?>(null) }
    var displayName by remember { mutableStateOf("") }
    var joined by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var isWorking by remember { mutableStateOf(false) }
    val profileState = profileService.myProfile.collectAsStateWithLifecycle()
    // This is true whenever myProfile holds null, which includes a profile that hasn't loaded yet
    // or failed to load, not only one that doesn't exist.
    val needsDisplayName = profileState.value == null
    // For example, with a preview loaded, no profile and a name of "  ", the trimmed name is
    // empty, so canJoin is false and the button stays disabled.
    val canJoin = preview != null && (!needsDisplayName || displayName.trim().isNotEmpty())

    // The effect is keyed on the invite code, so a different code reruns the load, and leaving
    // composition cancels it.
    LaunchedEffect(invite.code) {
        try {
            profileService.refreshMyProfile()
            preview = squadService.previewInvite(invite.code)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled load stops quietly instead of showing an
            // error screen.
            if (e is CancellationException) throw e
            // A service error carries a message key that is translated here; any other exception
            // falls back to the OTHER message. If the profile refresh throws, the preview is never
            // fetched and the error view appears.
            errorText = (e as? SquadServiceException)?.error?.message?.let { context.tr(it) }
                ?: context.tr(SquadServiceError.OTHER.message)
        }
    }

    fun join() {
        // isWorking is set before the coroutine starts, so a second tap in the same frame returns
        // here instead of launching a second join.
        if (!canJoin || isWorking) return
        isWorking = true
        // The old error is cleared so a retry doesn't show the previous failure while it runs.
        errorText = null
        scope.launch {
            try {
                if (needsDisplayName) {
                    // The profile is created before joining when none exists. The name is trimmed
                    // and then cut to 30 characters, the same cap the text field applies.
                    // A profile that hadn't loaded (or failed to) may exist: reload it so its avatar
                    // URL is kept instead of being overwritten with null.
                    profileService.refreshMyProfile()
                    profileService.upsertProfile(displayName.trim().take(30), profileService.myProfile.value?.avatarUrl)
                }
                // This runs only after the profile write succeeds; if the write throws, join isn't
                // attempted and the error appears inline under the preview.
                squadService.join(invite.code)
                performHaptic(Haptics.success)
                // The success view is shown only after join returns without throwing.
                joined = true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // This uses the same fallback as the initial load, with the translation applied
                // once to whichever key was chosen.
                errorText = context.tr((e as? SquadServiceException)?.error?.message
                    ?: SquadServiceError.OTHER.message)
            } finally {
                // This runs on success, on failure and on cancellation alike, so the button comes
                // back after a failed attempt.
                isWorking = false
            }
        }
    }

    SheetScaffold(onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // preview is required here because the headline formats the squad's name into the
            // translated string.
            if (joined && preview != null) {
                Text("🎉", fontSize = 56.sp)
                Text(
                    tr("You're in %s!").format(preview!!.name),
                    style = AppType.title,
                    textAlign = TextAlign.Center,
                )
                Text(
                    tr("Your mornings show up on the squad feed from today onward."),
                    style = AppType.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                ThreeDButton(
                    tr("See the Feed"),
                    onDismiss,
                    Modifier.fillMaxWidth(),
                    ThreeDButtonVariant.Ink,
                )
            } else if (preview == null && errorText != null) {
                // This view is reached only when the preview failed to load; join failures keep
                // the preview set and show inline below instead.
                Icon(
                    imageVector = Icons.Outlined.HelpOutline,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(44.dp),
                )
                Text(errorText!!, style = AppType.body, textAlign = TextAlign.Center)
                ThreeDButton(
                    tr("OK"),
                    onDismiss,
                    Modifier.fillMaxWidth(),
                    ThreeDButtonVariant.Ink,
                )
            } else if (preview != null) {
                // The preview is read once into p so the rest of this branch uses one snapshot
                // without repeated non-null assertions.
                val p = preview!!
                Text(p.emoji, fontSize = 56.sp)
                Column(
                    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(p.name, style = AppType.title, textAlign = TextAlign.Center)
                    Text(
                        tr("%d members · wake up together").format(p.memberCount),
                        style = AppType.subtext,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The name field is shown only while no profile is loaded, and input is cut to 30
                // characters, the same cap join applies.
                if (needsDisplayName) {
                    // Display name field, centred to match the sheet.
                    TextField(
                        value = displayName,
                        onValueChange = { displayName = it.take(30) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(tr("Your name")) },
                        singleLine = true,
                        textStyle = AppType.body.copy(textAlign = TextAlign.Center),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = AppTheme.current.elevatedFill,
                            unfocusedContainerColor = AppTheme.current.elevatedFill,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                }
                // Here errorText can only come from a failed join, since a load failure leaves
                // preview null and takes the branch above.
                errorText?.let {
                    Text(
                        it,
                        style = AppType.subtext,
                        color = AppTheme.current.danger,
                        textAlign = TextAlign.Center,
                    )
                }
                // While a join runs, a spinner at least 56dp tall takes the button's place.
                if (isWorking) {
                    Box(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                } else {
                    // For an existing member, the label changes and the button is disabled through
                    // its last argument, whatever canJoin says.
                    val joinedLabel = if (p.alreadyMember) tr("You're already in")
                    else tr("Join Squad")
                    ThreeDButton(
                        joinedLabel,
                        ::join,
                        Modifier.fillMaxWidth(),
                        ThreeDButtonVariant.Ink,
                        canJoin && !p.alreadyMember,
                    )
                }
            } else {
                // This is the initial state, with no preview and no error yet, which lasts until
                // the launched effect finishes.
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }
        }
    }
}
