/*
 * Runs the two-step flow for creating a squad. The form collects a squad name, an emoji and, when
 * no profile is loaded, a display name. On submit, create() saves the profile if needed, then
 * creates the squad, then creates an invite for it. A non-null createdInvite swaps both the form
 * and the top bar over to the invite share view. All form state lives in remembered Compose state,
 * and isCreating blocks a second submit while a request is in flight.
 */
package com.galveno.pushclock.ui.squads

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.squads.SquadInvite
import com.galveno.pushclock.squads.SquadServiceError
import com.galveno.pushclock.squads.SquadServiceException
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.rememberKeyboardDismisser
import com.galveno.pushclock.ui.dismissKeyboardOnTap
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.screens.settings.SettingsSection
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.ui.theme.Spacing
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * onChange cuts input to this many characters, so pasting a 45-character name keeps only the first
 * 40.
 */
private const val SQUAD_NAME_LIMIT = 40

/**
 * Holds the create form and its result in one composable, so Cancel and Done both leave through
 * the same onDone callback.
 */
@Composable
fun SquadCreateFlowScreen(onDone: () -> Unit) {
    val container = rememberContainer()
    val squadService = container.squadService
    val profileService = container.profileService
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val performHaptic = rememberHapticPerformer()
    val dismissKeyboard = rememberKeyboardDismisser()

    var squadName by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("⏰") }
    var displayName by remember { mutableStateOf("") }
    var isCreating by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Stays null while the form is shown; once set, the invite view replaces the form and the
    // Cancel button.
    var createdInvite by remember { mutableStateOf<SquadInvite?>(null) }

    val profile by profileService.myProfile.collectAsStateWithLifecycle()
    // True both while the profile has not arrived yet and when none exists, so the name field can
    // appear briefly before a loaded profile hides it.
    val needsDisplayName = profile == null
    // Names are checked after trimming, so a squad name of "   " keeps the button disabled, and a
    // display name is only required when needsDisplayName is true.
    val canCreate = squadName.trim().isNotEmpty() &&
        (!needsDisplayName || displayName.trim().isNotEmpty())

    fun create() {
        // The button is already disabled by canCreate and hidden while isCreating, but this guard
        // also covers calls through the keyboard or a quick second tap.
        if (!canCreate || isCreating) return
        dismissKeyboard()
        isCreating = true
        errorText = null
        scope.launch {
            try {
                if (needsDisplayName) {
                    // A profile that hadn't loaded (or failed to) may exist: reload it so its avatar
                    // URL is kept instead of being overwritten with null.
                    profileService.refreshMyProfile()
                    // Truncates to 30 characters, matching the cap the display-name field applies
                    // as the user types.
                    profileService.upsertProfile(displayName.trim().take(30), profileService.myProfile.value?.avatarUrl)
                }
                // The squad must exist before the invite, because createInvite needs the squadId
                // that createSquad returns.
                val result = squadService.createSquad(squadName.trim(), emoji)
                val invite = squadService.createInvite(result.squadId)
                performHaptic(Haptics.success)
                createdInvite = invite
            } catch (e: Exception) {
                // Cancellation is rethrown so that cancelling the scope when the screen leaves
                // composition is not shown to the user as an error.
                if (e is CancellationException) throw e
                performHaptic(Haptics.error)
                // Only SquadServiceException carries a specific error, and any other exception
                // falls back to the OTHER message before it is translated.
                val message = (e as? SquadServiceException)?.error?.message
                    ?: SquadServiceError.OTHER.message
                errorText = tr(context, message)
            } finally {
                // Runs on success, failure and cancellation alike, so the spinner never stays
                // stuck; after success the form is already replaced by the invite view.
                isCreating = false
            }
        }
    }

    // The Unit key makes this refresh run once, when the screen first enters composition, and
    // needsDisplayName recomputes when myProfile emits.
    LaunchedEffect(Unit) { profileService.refreshMyProfile() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        tr(if (createdInvite == null) "New Squad" else "Invite"),
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    if (createdInvite == null) {
                        // Cancel is only offered before the squad exists; once it does, leaving
                        // goes through Done instead.
                        TextButton(onClick = onDone) { Text(tr("Cancel")) }
                    }
                },
                actions = {
                    if (createdInvite != null) {
                        TextButton(onClick = onDone) { Text(tr("Done")) }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppTheme.current.background,
                ),
            )
        },
        containerColor = AppTheme.current.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .dismissKeyboardOnTap()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.screenMargin, vertical = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            // Copying the delegated state into a local value lets the null check smart-cast it for
            // the call below.
            val invite = createdInvite
            if (invite != null) {
                // Fills the invite view with the same emoji and trimmed name that were sent to
                // createSquad.
                SquadInviteShareContent(
                    invite,
                    emoji,
                    squadName.trim(),
                    1,
                    true,
                )
            } else {
                SettingsSection(tr("Squad name")) {
                    NameField(
                        value = squadName,
                        placeholder = tr("The 6AM Club"),
                        onChange = { squadName = it.take(SQUAD_NAME_LIMIT) },
                        onDone = { dismissKeyboard() },
                    )
                }

                SettingsSection(tr("Emoji")) {
                    EmojiGrid(selected = emoji, onSelect = { emoji = it })
                }

                // The name section appears only while no profile is loaded, and its value is used
                // only in that case.
                if (needsDisplayName) {
                    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        SettingsSection(tr("Your name")) {
                            NameField(
                                value = displayName,
                                placeholder = tr("Your name"),
                                onChange = { displayName = it.take(30) },
                                onDone = { dismissKeyboard() },
                            )
                        }
                        Text(
                            tr("Asked once. This is the name your squad sees on the feed."),
                            style = AppType.caption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = Spacing.xs),
                        )
                    }
                }

                // Any error stays visible until the next create attempt clears it.
                errorText?.let { error ->
                    Text(
                        error,
                        style = AppType.subtext,
                        color = AppTheme.current.danger,
                    )
                }

                // The spinner replaces the button rather than disabling it, so there is nothing to
                // tap during the request.
                if (isCreating) {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    ThreeDButton(
                        text = tr("Create Squad"),
                        onClick = ::create,
                        modifier = Modifier.fillMaxWidth().padding(top = Spacing.sm),
                        variant = ThreeDButtonVariant.Ink,
                        enabled = canCreate,
                    )
                }
            }
        }
    }
}

/**
 * Draws the placeholder as a separate Text under the BasicTextField in the same Box, shown only
 * while the value is empty. The field applies the Done IME action and forwards it to onDone.
 */
@Composable
private fun NameField(
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
    onDone: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
        contentAlignment = Alignment.TopStart,
    ) {
        if (value.isEmpty()) {
            Text(placeholder, style = AppType.body, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = AppType.body.copy(color = MaterialTheme.colorScheme.onSurface),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
    }
}

/**
 * Eight choices, which EmojiGrid lays out as two rows of four.
 */
private val EMOJI_CHOICES = listOf("⏰", "🔥", "🌅", "💪", "🫁", "🚀", "🐓", "☕️")

@Composable
private fun EmojiGrid(selected: String, onSelect: (String) -> Unit) {
    val colors = AppTheme.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // chunked(4) splits the eight entries into two rows; a ninth entry would start a third row
        // holding only that one emoji.
        EMOJI_CHOICES.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                row.forEach { value ->
                    val isSelected = selected == value
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(colors.background)
                            .then(
                                if (isSelected) Modifier.border(2.dp, colors.ink, CircleShape)
                                else Modifier,
                            )
                            .pressable(onClick = { onSelect(value) }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(value, fontSize = 28.sp)
                    }
                }
            }
        }
    }
}
