/*
 * Renders the detail page for one squad, which combines several app-wide flows with local UI
 * state. Squads, rosters, wake events, the current user id and local wake records are collected as
 * lifecycle-aware state, and each new emission recomposes the page. The page then looks up the
 * squad, keeps only events from roster members and merges in today's local record before drawing
 * the header, leaderboard, members list and leave button. Sort choice, the pending invite and the
 * leave dialog live in `remember` state. Inviting calls `ensureInvite` before the share sheet can
 * open, and leaving runs only after the confirm dialog. If the squad is missing, the page
 * navigates back.
 */
package com.galveno.pushclock.ui.squads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.squads.MemberWakeStats
import com.galveno.pushclock.squads.RemoteWakeEvent
import com.galveno.pushclock.squads.Squad
import com.galveno.pushclock.squads.SquadInvite
import com.galveno.pushclock.squads.SquadMember
import com.galveno.pushclock.squads.SquadStats
import com.galveno.pushclock.squads.WakeEventRecorder
import com.galveno.pushclock.squads.parseTimestampMs
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.components.ProfileAvatar
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Radius
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Drilled-in view of one squad. Leaderboard sorted by streak or average wake time, then the
 * members list with an invite row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SquadDetailScreen(squadId: String, onBack: () -> Unit) {
    // All services come from the one remembered container, so every flow below reads from the same
    // service instances.
    val container = rememberContainer()
    val squadService = container.squadService
    val tokens = AppTheme.current
    val scope = rememberCoroutineScope()
    val haptic = rememberHapticPerformer()

    // Each of these five collections recomposes the whole screen when its flow emits, which
    // re-derives `members`, `squadEvents` and `displayEvents` from scratch.
    val squads by squadService.squads.collectAsStateWithLifecycle()
    val rosters by squadService.rosters.collectAsStateWithLifecycle()
    val events by squadService.events.collectAsStateWithLifecycle()
    val myUserId by container.accountService.currentUserId.collectAsStateWithLifecycle()
    val localRecords by container.wakeEventRecorder.records.collectAsStateWithLifecycle()
    // These `remember` calls have no keys, so their values survive recomposition but are not reset
    // if `squadId` changes while this composable stays in place.
    var sort by remember { mutableStateOf(SquadStats.LeaderboardSort.STREAK) }
    // A non-null value means the share sheet is showing. The invite coroutine sets it and the
    // sheet's `onDismiss` clears it.
    var shareInvite by remember { mutableStateOf<SquadInvite?>(null) }
    var showLeaveConfirm by remember { mutableStateOf(false) }
    // This call sits before the squad lookup, so it is composed even on the pass that returns
    // early below.
    SquadFeedConnection()

    // When the squad is missing, `LaunchedEffect(Unit)` calls `onBack` once per entry into
    // composition, not on every recomposition. The `return` keeps all later code from touching a
    // null squad.
    val squad = squads.firstOrNull { it.id == squadId }
    if (squad == null) {
        // Squad left from here (or never loaded) — fall back to the list.
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // A squad with no roster entry gets an empty list. The leaderboard and members list are then
    // empty, and the invite row shows 8 seats.
    val members = rosters[squadId].orEmpty()
    // Ids are lowercased on both sides, so a member "AbC" matches events logged as "abc". Events
    // from anyone not on the roster are dropped.
    val memberIds = members.map { it.userId.lowercase() }.toSet()
    val squadEvents = events.filter { it.userId.lowercase() in memberIds }
    // The key is computed from the clock at composition time, so "today" only moves on when
    // something triggers a recomposition.
    val todayRecord = localRecords
        .firstOrNull { it.localDate == WakeEventRecorder.dateKey(System.currentTimeMillis()) }
    // `displayEvents`, not `squadEvents`, feeds the leaderboard, so today's local record and the
    // current user id shape what gets ranked.
    val displayEvents = SquadStats.mergingLocalToday(squadEvents, todayRecord, myUserId)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = tokens.background),
            )
        },
        containerColor = tokens.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.screenMargin)
                .padding(bottom = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.xl),
        ) {
            DetailHeader(squad, members.size)
            // Picking a pill writes `sort`, and the recomposition that follows re-ranks through
            // `SquadStats.rank` with the new order.
            LeaderboardSection(members, displayEvents, sort, myUserId) { sort = it }
            MembersSection(members) {
                // `runCatching` turns any thrown error from `ensureInvite` into null. A failure
                // then gives only an error haptic and opens no sheet. The coroutine is tied to
                // this composition's scope.
                scope.launch {
                    val invite = runCatching { squadService.ensureInvite(squadId) }.getOrNull()
                    if (invite != null) {
                        shareInvite = invite
                    } else {
                        haptic(Haptics.error)
                    }
                }
            }
            // This tap target only opens the confirm dialog. Leaving itself happens from the
            // dialog's confirm button.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .pressable { showLeaveConfirm = true },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    tr("Leave Squad"),
                    style = AppType.subtext,
                    color = tokens.danger,
                )
            }
        }
    }

    // The sheet is composed after the Scaffold, not inside its content, so it is laid over the
    // whole page.
    shareInvite?.let { invite ->
        SquadInviteShareSheet(
            invite = invite,
            squadEmoji = squad.emoji,
            squadName = squad.name,
            memberCount = members.size,
            onDismiss = { shareInvite = null },
        )
    }

    if (showLeaveConfirm) {
        // Confirming hides the dialog first and then launches `leaveSquad`. If the squad then
        // disappears from `squads`, the early-return branch above navigates back.
        AlertDialog(
            onDismissRequest = { showLeaveConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showLeaveConfirm = false
                    scope.launch { leaveSquad(squadService, squadId) }
                }) {
                    Text(tr("Leave Squad"), color = tokens.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLeaveConfirm = false }) { Text(tr("Cancel")) }
            },
            title = { Text(tr("Leave Squad")) },
        )
    }
}

/**
 * Draws the emoji tile, the name, a "N of 8 members · since month year" line and the invite-code
 * pill. For example, 3 members gives "3 of 8 members". If `parseTimestampMs` yields null,
 * `monthYear` returns an empty string and the line ends after "since".
 */
@Composable
private fun DetailHeader(squad: Squad, memberCount: Int) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .cardSurface(),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = squad.emoji, fontSize = 40.sp)
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = squad.name, style = AppType.title, textAlign = TextAlign.Center)
            // Squads hold up to 8 members.
            val count = tr("%1\$d of %2\$d members").format(memberCount, 8)
            Text(
                text = tr("%1\$s · since %2\$s").format(count, monthYear(parseTimestampMs(squad.createdAt))),
                style = AppType.subtext,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Box(Modifier.padding(top = Spacing.xs)) {
            // Shows the squad's cached invite code.
            SquadCodeRow(squadId = squad.id, style = SquadCodeRowStyle.Pill)
        }
    }
}

// ---------------------------------------------------------------------------
// Leaderboard: sort pills + ranked rows
// ---------------------------------------------------------------------------

@Composable
private fun LeaderboardSection(
    members: List<SquadMember>,
    events: List<RemoteWakeEvent>,
    sort: SquadStats.LeaderboardSort,
    myUserId: String?,
    onSort: (SquadStats.LeaderboardSort) -> Unit,
) {
    // Draws a heading with two sort pills above a card of ranked rows. The card's order and
    // numbering come entirely from `SquadStats.rank` applied to the given members and events.
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text(
                text = tr("Leaderboard").uppercase(),
                modifier = Modifier.weight(1f),
                style = AppType.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            SortPill(tr("Streak"), isSelected = sort == SquadStats.LeaderboardSort.STREAK) {
                onSort(SquadStats.LeaderboardSort.STREAK)
            }
            SortPill(tr("Wake time"), isSelected = sort == SquadStats.LeaderboardSort.WAKE_TIME) {
                onSort(SquadStats.LeaderboardSort.WAKE_TIME)
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .cardSurface()
                .padding(horizontal = Spacing.lg, vertical = Spacing.xs),
            verticalArrangement = Arrangement.Top,
        ) {
            val rows = SquadStats.rank(members, events, sort)
            // Rank numbers are list positions plus one. `equals` with `ignoreCase` returns false
            // for a null `myUserId`, so a signed-out user highlights no row.
            rows.forEachIndexed { index, entry ->
                LeaderboardRow(
                    rank = index + 1,
                    member = entry.member,
                    stats = entry.stats,
                    sort = sort,
                    isMe = entry.member.userId.equals(myUserId, ignoreCase = true),
                )
                // Dividers go only between rows, never after the last one. The start inset keeps
                // them clear of the rank and avatar columns.
                if (index < rows.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 72.dp),
                        color = AppTheme.current.separator,
                    )
                }
            }
        }
    }
}

/**
 * Each pill has a 44dp outer touch target around a 28dp drawn capsule. Tapping the pill that is
 * already selected does nothing, so `onSelect` fires only on a real change.
 */
@Composable
private fun SortPill(title: String, isSelected: Boolean, onSelect: () -> Unit) {
    val tokens = AppTheme.current
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .pressable(onClick = { if (!isSelected) onSelect() }),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .background(
                    color = if (isSelected) tokens.ink else tokens.surface,
                    shape = CircleShape,
                )
                .padding(horizontal = Spacing.md)
                .heightIn(min = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = title,
                style = AppType.label,
                color = if (isSelected) tokens.inkLabel else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one ranked member with rank number, avatar, name, badges, a secondary caption and the
 * value being sorted by on the right.
 */
@Composable
private fun LeaderboardRow(
    rank: Int,
    member: SquadMember,
    stats: MemberWakeStats,
    sort: SquadStats.LeaderboardSort,
    isMe: Boolean,
) {
    val tokens = AppTheme.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Highlight the current user's row, bleeding slightly past the card padding.
                if (isMe) {
                    // The negative x offset and the width widened by `bleed * 2` draw the
                    // highlight `Spacing.sm` past each side of the row. Because `drawBehind` comes
                    // before `padding` in the chain, it also covers the vertical padding.
                    val bleed = Spacing.sm.toPx()
                    drawRoundRect(
                        color = tokens.accent.copy(alpha = 0.08f),
                        topLeft = Offset(-bleed, 0f),
                        size = Size(size.width + bleed * 2, size.height),
                        cornerRadius = CornerRadius(Radius.card.toPx()),
                    )
                }
            }
            .padding(vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Only rank 1 gets the gold color, whatever its stats are.
        Text(
            text = rank.toString(),
            modifier = Modifier.width(24.dp),
            style = AppType.headline,
            color = if (rank == 1) tokens.goldDeep else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        ProfileAvatar(initials = member.initials, avatarUrl = member.avatarUrl, size = 36.dp)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                Text(
                    text = member.displayName ?: tr("Squadmate"),
                    style = AppType.headline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The trophy needs both first place and a positive streak, so a leader on 0 days
                // gets none.
                if (rank == 1 && stats.streakDays > 0) {
                    Icon(
                        imageVector = Icons.Filled.EmojiEvents,
                        contentDescription = null,
                        tint = tokens.goldDeep,
                        modifier = Modifier.size(14.dp),
                    )
                }
                if (isMe) {
                    Text(
                        text = tr("You").uppercase(),
                        style = AppType.label,
                        color = tokens.accent,
                        modifier = Modifier
                            .background(
                                color = tokens.accent.copy(alpha = 0.12f),
                                shape = CircleShape,
                            )
                            .padding(horizontal = Spacing.sm, vertical = 2.dp),
                    )
                }
            }
            // The caption shows the metric that is not being sorted by. Under STREAK, a null
            // average gives no caption, and under WAKE_TIME a zero streak gives none, in which
            // case the Text below is skipped.
            val caption = when (sort) {
                SquadStats.LeaderboardSort.STREAK -> stats.avgWakeMinutes?.let {
                    tr("Avg wake %s").format(SquadStats.wakeTimeText(it))
                }
                SquadStats.LeaderboardSort.WAKE_TIME ->
                    if (stats.streakDays > 0) {
                        tr("%d day streak").format(stats.streakDays)
                    } else null
            }
            if (caption != null) {
                Text(
                    text = caption,
                    style = AppType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The trailing value is the active sort's metric: the streak count, with a grey flame at
        // 0, or the average wake time, or "—" when there is none.
        when (sort) {
            SquadStats.LeaderboardSort.STREAK -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                Icon(
                    imageVector = Icons.Filled.LocalFireDepartment,
                    contentDescription = null,
                    tint = if (stats.streakDays > 0) tokens.flameDeep else MaterialTheme.colorScheme.outline,
                    modifier = Modifier.size(18.dp),
                )
                Text(text = stats.streakDays.toString(), style = AppType.headline)
            }
            SquadStats.LeaderboardSort.WAKE_TIME -> Text(
                text = stats.avgWakeMinutes?.let { SquadStats.wakeTimeText(it) } ?: "—",
                style = AppType.headline,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Members
// ---------------------------------------------------------------------------

@Composable
private fun MembersSection(members: List<SquadMember>, onInviteFriends: () -> Unit) {
    // Lists each member with avatar, name and join month, adding "Creator" for the creator. An
    // invite row follows when seats remain. `seatsLeft` is 8 minus the roster size, so 5 members
    // leaves 3. At 8 or more it is 0 or negative and the invite row is hidden.
    val tokens = AppTheme.current
    // Squads hold up to 8 members.
    val seatsLeft = 8 - members.size
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(
            text = tr("Members").uppercase(),
            modifier = Modifier.padding(horizontal = Spacing.xs),
            style = AppType.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .cardSurface()
                .padding(horizontal = Spacing.lg, vertical = Spacing.xs),
            verticalArrangement = Arrangement.Top,
        ) {
            members.forEachIndexed { index, member ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    ProfileAvatar(
                        initials = member.initials,
                        avatarUrl = member.avatarUrl,
                        size = 36.dp,
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        Text(
                            text = member.displayName ?: tr("Squadmate"),
                            style = AppType.headline,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // `joinedAtMs` goes straight to `monthYear`, so a null join time shows as
                        // "Joined " with nothing after it.
                        val joined = monthYear(member.joinedAtMs)
                        Text(
                            text = if (member.isCreator) {
                                tr("Creator · joined %s").format(joined)
                            } else {
                                tr("Joined %s").format(joined)
                            },
                            style = AppType.caption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // A divider follows every member except the last. The last one also gets a divider
                // when the invite row comes after it, so the invite row is always set apart.
                if (index < members.lastIndex || seatsLeft > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 48.dp),
                        color = tokens.separator,
                    )
                }
            }
            // The whole row is pressable and calls `onInviteFriends`, which is where the caller
            // runs `ensureInvite` and opens the share sheet.
            if (seatsLeft > 0) {
                // Invite Friends row — opens the share sheet for the squad's invite.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .pressable(onClick = onInviteFriends),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .background(tokens.accent.copy(alpha = 0.12f), shape = CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PersonAdd,
                            contentDescription = null,
                            tint = tokens.accent,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    Text(
                        text = tr("Invite Friends"),
                        style = AppType.headline,
                        color = tokens.accent,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = tr("%d seats left").format(seatsLeft),
                        style = AppType.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Formats a timestamp as a standalone full month name plus a four-digit year in the device's
 * default locale. Null gives an empty string. A new `SimpleDateFormat` is built on each call, so
 * no formatter is shared.
 */
private fun monthYear(epochMs: Long?): String {
    if (epochMs == null) return ""
    return SimpleDateFormat("LLLL yyyy", Locale.getDefault())
        .format(Date(epochMs))
}
