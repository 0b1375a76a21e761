/*
 * Shows the user's squads as a scrollable feed of cards that can be pulled to refresh. It also
 * offers a reusable invite-code row and a static skeleton card. The feed collects squads, rosters,
 * remote wake events, the current user id and local wake records from the container's services.
 * For each squad it filters the events down to that squad's roster and merges in today's local
 * record. Each card then derives its subtitle and best streak from those scoped events through
 * SquadStats. The code row reads cached invite codes from squadService.invites, and when tapped it
 * resolves the invite with ensureInvite before copying the code.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.analytics.AnalyticsEvent
import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.squads.RemoteWakeEvent
import com.galveno.pushclock.squads.Squad
import com.galveno.pushclock.squads.SquadMember
import com.galveno.pushclock.squads.SquadStats
import com.galveno.pushclock.squads.WakeEventRecorder
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.components.ProfileAvatar
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.ui.theme.Spacing

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Feed of all the user's squads with pull-to-refresh; offers invite-code
 *  entry while fewer than three squads are shown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SquadFeedView(
    onShowCodeEntry: () -> Unit,
    onOpenSquad: (Squad) -> Unit,
    appBarCollapsedFraction: () -> Float = { 0f },
) {
    // All five streams below are collected with collectAsStateWithLifecycle, so each one
    // recomposes the feed when its value changes while the lifecycle is active.
    val container = rememberContainer()
    val squadService = container.squadService
    val scope = rememberCoroutineScope()
    val squads by squadService.squads.collectAsStateWithLifecycle()
    val rosters by squadService.rosters.collectAsStateWithLifecycle()
    val events by squadService.events.collectAsStateWithLifecycle()
    val currentUserId by container.accountService.currentUserId.collectAsStateWithLifecycle()
    val localRecords by container.wakeEventRecorder.records.collectAsStateWithLifecycle()
    val scroll = rememberScrollState()
    // This flag drives both the pullToRefresh modifier and the indicator, and only the refresh
    // coroutine below sets it.
    var refreshing by remember { mutableStateOf(false) }
    // Pull-to-refresh only engages when the scroll column is at its top and
    // the app bar is (nearly) fully expanded.
    val atTop by remember(scroll) {
        // Because this is wrapped in derivedStateOf, readers recompose only when the boolean
        // flips, not on every scrolled pixel. The 0.01 threshold treats a collapse fraction such
        // as 0.005 as fully expanded.
        derivedStateOf {
            scroll.value == 0 && appBarCollapsedFraction() < 0.01f
        }
    }

    // Events of this squad's members, with today's local record merged in.
    fun scopedEvents(squad: Squad): List<RemoteWakeEvent> {
        // Ids are lowercased on both sides, so an event for "ABC" still matches roster member
        // "abc". A squad with no cached roster gives an empty set and therefore no remote events.
        val rosterIds = rosters[squad.id].orEmpty().map { it.userId.lowercase() }.toSet()
        val inSquad = events.filter { it.userId.lowercase() in rosterIds }
        // Today's key is derived from the device clock, and the first record whose localDate
        // equals it is taken; if none matches, null is passed on.
        val todayRecord = localRecords.firstOrNull {
            it.localDate == WakeEventRecorder.dateKey(System.currentTimeMillis())
        }
        // The merge itself, including how the current user's record combines with remote events,
        // is left to SquadStats.mergingLocalToday.
        return SquadStats.mergingLocalToday(inSquad, todayRecord, currentUserId)
    }

    // Keyed on Unit, this runs once when the feed enters composition. It reads the services'
    // current .value snapshots rather than the collected state. For example, two cached squads
    // with rosters of 3 and 4 report squads_count 2 and members_visible 7.
    LaunchedEffect(Unit) {
        // `members_visible` sums the roster sizes across all cached squads.
        AnalyticsService.shared.track(
            AnalyticsEvent.SQUAD_FEED_VIEWED,
            mapOf(
                "squads_count" to squadService.squads.value.size,
                "members_visible" to squadService.rosters.value.values.sumOf { it.size },
            ),
        )
    }

    val pullState = rememberPullToRefreshState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pullToRefresh(
                isRefreshing = refreshing,
                state = pullState,
                enabled = atTop,
                onRefresh = {
                    scope.launch {
                        // The flag is set inside the coroutine, so the indicator switches to
                        // refreshing as soon as the launch starts running.
                        refreshing = true
                        try {
                            // The try/finally clears the flag whether refresh returns, throws or
                            // is cancelled, so the indicator cannot stay stuck.
                            squadService.refresh()
                        } finally {
                            refreshing = false
                        }
                    }
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = Spacing.screenMargin, vertical = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            // The roster lookup and scopedEvents filtering run again for every squad on each
            // recomposition of this column.
            squads.forEach { squad ->
                val roster = rosters[squad.id].orEmpty()
                val squadEvents = scopedEvents(squad)
                SquadGroupCard(squad = squad, members = roster, events = squadEvents, onOpen = { onOpenSquad(squad) })
            }
            // The invite-code prompt appears for zero, one or two squads and disappears once three
            // or more are listed.
            if (squads.size < 3) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .pressable(onClick = { onShowCodeEntry() }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = tr("Have an invite code?"), style = AppType.subtext)
                }
            }
        }
        // The indicator is placed after the column inside the Box, so it draws on top of the
        // content, anchored at the top center.
        PullToRefreshDefaults.Indicator(state = pullState, isRefreshing = refreshing, modifier = Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Each card is one pressable surface that calls onOpen. The avatars, subtitle and streak are all
 * computed from the members and events passed in.
 */
@Composable
private fun SquadGroupCard(squad: Squad, members: List<SquadMember>, events: List<RemoteWakeEvent>, onOpen: () -> Unit) {
    val theme = AppTheme.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .pressable(onClick = { onOpen() })
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Header: emoji medallion + name + subtitle.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // This is a 44dp rounded tile in the background color that holds the squad emoji at
            // 24sp.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(theme.background, AppShapes.card),
                contentAlignment = Alignment.Center,
            ) { Text(text = squad.emoji, fontSize = 24.sp) }
            // weight(1f) gives the text column all remaining width, so the chevron stays at the
            // end and long names ellipsize to one line.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(text = squad.name, style = AppType.heading, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    text = groupCardSubtitle(members, events),
                    style = AppType.subtext,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.outline)
        }

        // Facepile + best streak.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // The negative spacing overlaps neighboring avatars by Spacing.sm, and the 2dp
            // surface-colored border keeps their edges apart.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(-Spacing.sm),
            ) {
                // At most six avatars are drawn, and members beyond the sixth are not shown or
                // counted here.
                members.take(6).forEach { m ->
                    ProfileAvatar(
                        initials = m.initials,
                        avatarUrl = m.avatarUrl,
                        size = 36.dp,
                        modifier = Modifier.border(2.dp, theme.surface, CircleShape),
                    )
                }
            }
            // The badge appears only for a positive best streak, so a squad with no streak shows
            // just the facepile.
            val best = SquadStats.bestStreak(members, events)
            if (best > 0) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    Icon(
                        imageVector = Icons.Filled.LocalFireDepartment,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = theme.flameDeep,
                    )
                    Text(text = best.toString(), style = AppType.headline)
                    Text(
                        text = tr("day best streak"),
                        style = AppType.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // The divider separates the stats area from the invite-code footer.
        HorizontalDivider(color = AppTheme.current.separator)

        // Share-code footer.
        SquadCodeRow(squadId = squad.id)
    }
}

@Composable
private fun groupCardSubtitle(members: List<SquadMember>, events: List<RemoteWakeEvent>): String {
    // The member count is formatted against a fixed literal 8, so a roster of 5 gives "5 of 8
    // members".
    val membersText = String.format(tr("%1\$d of %2\$d members"), members.size, 8)
    // The "up" count comes from SquadStats.upThisMorning over the same scoped events the card uses
    // for its streak.
    val up = SquadStats.upThisMorning(members, events)
    if (up == 0) return membersText
    // "Everyone's up" needs more than one member. A single member who is up falls to the last line
    // and gives "1 of 8 members · 1 up this morning".
    if (up == members.size && members.size > 1) return String.format(tr("%s · everyone's up"), membersText)
    return String.format(tr("%1\$s · %2\$d up this morning"), membersText, up)
}

/** Invite-code footer: label + monospaced semibold code + a copy button (reads
 *  the code from the shared `SquadService.invites` cache, fetching it on
 *  copy), or a compact tap-to-copy pill. */
enum class SquadCodeRowStyle { Row, Pill }

/**
 * Both styles share the copy action and the code text, differing only in layout and colors.
 */
@Composable
fun SquadCodeRow(squadId: String, style: SquadCodeRowStyle = SquadCodeRowStyle.Row) {
    val container = rememberContainer()
    val squadService = container.squadService
    val theme = AppTheme.current
    val scope = rememberCoroutineScope()
    val performHaptic = rememberHapticPerformer()
    val clipboard = LocalClipboardManager.current
    // This map is keyed by squad id, so many rows can share one cache and each reads only its own
    // entry.
    val invites by squadService.invites.collectAsStateWithLifecycle()
    // While true, this flag swaps the copy icon for a check and the Row style's label to "Copied".
    var didCopy by remember { mutableStateOf(false) }

    // Resolves the squad's invite and copies its code to the clipboard.
    fun copyCode() {
        scope.launch {
            // Any exception from ensureInvite becomes null. That path gives an error haptic and
            // leaves the clipboard untouched.
            val invite = runCatching { squadService.ensureInvite(squadId) }.getOrNull()
            if (invite == null) {
                performHaptic(Haptics.error)
                return@launch
            }
            clipboard.setText(AnnotatedString(invite.code))
            performHaptic(Haptics.success)
            // Each tap launches its own coroutine, which clears the flag 1,500 ms after its own
            // copy.
            didCopy = true
            delay(1_500)
            didCopy = false
        }
    }

    // The code is null until the invites cache holds an entry for this squad, and then codeText
    // shows its fixed placeholder.
    val code = invites[squadId]?.code

    // These local composables capture code and didCopy, so both layouts render the same text and
    // icon state.
    @Composable
    fun codeText(color: Color) {
        Text(
            text = code ?: "\u00B7\u00B7\u00B7\u00B7\u00B7\u00B7\u00B7\u00B7",
            style = AppType.body.copy(
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
            ),
            color = color,
        )
    }

    @Composable
    fun copyIcon(tint: Color) {
        Icon(
            imageVector = if (didCopy) Icons.Filled.Check else Icons.Filled.ContentCopy,
            contentDescription = tr("Copy"),
            modifier = Modifier.size(16.dp),
            tint = tint,
        )
    }

    // Row places an uppercase label and the code next to a separate Copy button. Pill puts the
    // code and icon together in one tappable capsule.
    when (style) {
        SquadCodeRowStyle.Row -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = tr("Invite code").uppercase(),
                    style = AppType.label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                codeText(MaterialTheme.colorScheme.onSurface)
            }
            // The outer box keeps a tap target at least 44dp tall, while the visible capsule
            // inside is at least 36dp.
            Box(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .pressable(onClick = { copyCode() }),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier
                        .background(theme.accent.copy(alpha = 0.12f), CircleShape)
                        .padding(horizontal = Spacing.lg)
                        .heightIn(min = 36.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                ) {
                    copyIcon(theme.accent)
                    Text(text = tr(if (didCopy) "Copied" else "Copy"), style = AppType.headline, color = theme.accent)
                }
            }
        }
        // The pill's whole capsule is the tap target, with a 44dp minimum height around a capsule
        // at least 40dp tall.
        SquadCodeRowStyle.Pill -> Box(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .pressable(onClick = { copyCode() }),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier
                    .background(theme.accent.copy(alpha = 0.12f), CircleShape)
                    .padding(horizontal = Spacing.lg)
                    .heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // In this style the code takes the accent color to match the icon, whereas the Row
                // style uses onSurface.
                codeText(theme.accent)
                copyIcon(theme.accent)
            }
        }
    }
}

/**
 * Static placeholder of a squad card, laid out like the live card; no shimmer.
 */
@Composable
fun SquadFeedSkeletonView() {
    // The skeleton mirrors the live card's structure and spacing so the layout does not jump when
    // real cards replace it.
    val theme = AppTheme.current

    // Each bar is a fully rounded block of the given width and height in dp, filled with
    // elevatedFill.
    @Composable
    fun bar(width: Int, height: Int) {
        Box(
            modifier = Modifier
                .width(width.dp)
                .height(height.dp)
                .background(theme.elevatedFill, CircleShape),
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.screenMargin, vertical = Spacing.lg),
        verticalArrangement = Arrangement.Top,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .cardSurface()
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // This block matches the 44dp emoji medallion of the live card.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(theme.elevatedFill, AppShapes.card),
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // These two bars take the name and subtitle positions of the live header.
                    bar(width = 140, height = 18)
                    bar(width = 180, height = 13)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(-Spacing.sm),
                ) {
                    // Four 36dp circles use the same negative spacing as the live facepile.
                    repeat(4) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .background(theme.elevatedFill, CircleShape),
                        )
                    }
                }
                // This bar takes the place of the best-streak badge.
                bar(width = 110, height = 14)
            }
            HorizontalDivider(color = theme.separator)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // These two bars align with the "Invite code" label and the code text in
                    // SquadCodeRow.
                    bar(width = 64, height = 12)
                    bar(width = 120, height = 17)
                }
                // An 88×36dp capsule inside a 44dp-minimum box follows the sizing of the Row
                // style's copy button.
                Box(
                    modifier = Modifier.heightIn(min = 44.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .width(88.dp)
                            .height(36.dp)
                            .background(theme.elevatedFill, CircleShape),
                    )
                }
            }
        }
    }
}
