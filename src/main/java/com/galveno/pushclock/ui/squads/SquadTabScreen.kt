package com.galveno.pushclock.ui.squads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.squads.PendingSquadInvite
import com.galveno.pushclock.squads.Squad
import com.galveno.pushclock.ui.account.AccountAuthButtons
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.screens.settings.SheetScaffold
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing

private const val INVITE_CODE_LENGTH = 8

/**
 * The Social tab: asks to sign in when signed out, shows a skeleton until the first load, the
 * empty state with create and join when the user has no squad, and the squads feed otherwise. An
 * invite code typed in the code entry opens [JoinSquadSheet]; a squad joined through it opens via
 * [onJoined].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SquadTabScreen(onNavigateCreate: () -> Unit, onJoined: (Squad) -> Unit) {
    val container = rememberContainer()
    val squadService = container.squadService
    val isAuthenticated by container.accountService.isAuthenticated.collectAsStateWithLifecycle()
    val squads by squadService.squads.collectAsStateWithLifecycle()
    val hasLoadedOnce by squadService.hasLoadedOnce.collectAsStateWithLifecycle()
    var showCodeEntry by remember { mutableStateOf(false) }
    var pendingInvite by remember { mutableStateOf<PendingSquadInvite?>(null) }
    // The squads held when the join sheet opened; one that is new when it closes was just joined.
    var squadIdsBeforeJoin by remember { mutableStateOf(emptySet<String>()) }
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // Refreshes on entry and whenever the user signs in or out.
    LaunchedEffect(isAuthenticated) { squadService.refresh() }
    if (isAuthenticated) SquadFeedConnection()

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = {
                    Text(
                        text = tr("Squad"),
                        fontWeight = FontWeight.Bold
                    )
                },
                scrollBehavior = scrollBehavior,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppTheme.current.background),
            )
        },
        containerColor = AppTheme.current.background,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                !isAuthenticated -> SignedOutState()
                !hasLoadedOnce -> SquadFeedSkeletonView()
                squads.isEmpty() -> EmptyState(
                    onCreate = onNavigateCreate,
                    onShowCodeEntry = { showCodeEntry = true },
                )
                else -> SquadFeedView(
                    onShowCodeEntry = { showCodeEntry = true },
                    onOpenSquad = onJoined,
                    appBarCollapsedFraction = { scrollBehavior.state.collapsedFraction },
                )
            }
        }
    }

    if (showCodeEntry) {
        CodeEntrySheet(
            onDismiss = { showCodeEntry = false },
            onSubmit = { code ->
                showCodeEntry = false
                squadIdsBeforeJoin = squadService.squads.value.map { it.id }.toSet()
                pendingInvite = PendingSquadInvite(code)
            },
        )
    }

    pendingInvite?.let { invite ->
        JoinSquadSheet(
            invite = invite,
            onDismiss = {
                pendingInvite = null
                squadService.squads.value.firstOrNull { it.id !in squadIdsBeforeJoin }?.let(onJoined)
            },
        )
    }
}

/** A centred title and message over the tab's actions, for the signed-out and no-squad states. */
@Composable
private fun TabMessage(title: String, message: String, actions: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.screenMargin, vertical = Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = AppType.title, textAlign = TextAlign.Center)
        Text(
            message,
            style = AppType.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        actions()
    }
}

@Composable
private fun SignedOutState() {
    TabMessage(
        tr("Wake up together"),
        tr("Squads share each morning's results with your friends. Sign in so they know it's you."),
    ) {
        // A completed sign-in flips isAuthenticated, which refreshes the tab.
        AccountAuthButtons(onSignedIn = { })
    }
}

@Composable
private fun EmptyState(onCreate: () -> Unit, onShowCodeEntry: () -> Unit) {
    TabMessage(
        tr("Start a wake squad"),
        tr("See who's up, who slept through 50 alarms, and who's still in bed. Every morning, with your friends."),
    ) {
        ThreeDButton(
            text = tr("Create a Squad"),
            onClick = onCreate,
            modifier = Modifier.fillMaxWidth(),
            variant = ThreeDButtonVariant.Ink,
        )
        ThreeDButton(
            text = tr("Have an invite code?"),
            onClick = onShowCodeEntry,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** The 8-letter code entry; letters only, upper-cased. */
@Composable
private fun CodeEntrySheet(onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    var code by remember { mutableStateOf("") }
    SheetScaffold(onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(tr("Enter your invite code"), style = AppType.title, textAlign = TextAlign.Center)
            TextField(
                value = code,
                onValueChange = { typed ->
                    code = typed.filter { it.isLetter() }.uppercase().take(INVITE_CODE_LENGTH)
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                placeholder = {
                    Text(
                        text = tr("8-letter code"),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )
                },
                singleLine = true,
                textStyle = AppType.headline.copy(textAlign = TextAlign.Center),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = AppTheme.current.elevatedFill,
                    unfocusedContainerColor = AppTheme.current.elevatedFill,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            ThreeDButton(
                text = tr("Join Squad"),
                onClick = { onSubmit(code) },
                modifier = Modifier.fillMaxWidth(),
                variant = ThreeDButtonVariant.Ink,
                enabled = code.length == INVITE_CODE_LENGTH,
            )
        }
    }
}
