/*
 * Shows a squad invite with its code, a copy action, a seat count and a share action. The sheet
 * wrapper hosts the shared content with justCreated fixed to false. The content keeps one piece of
 * local state, copied, which the copy row sets and which its icon, tint and label read. Every
 * visible string goes through tr before any format call, so translated templates must keep the
 * same positional placeholders.
 */
package com.galveno.pushclock.ui.squads

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.squads.SquadInvite
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.screens.settings.SheetScaffold
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable

/**
 * Passed as the second format argument of the share text, so the shared message carries a download
 * link next to the code.
 */
private const val PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.galveno.pushclock"

/**
 * Sheet entry point that forwards onDismiss to SheetScaffold and passes justCreated = false, so
 * the sheet shows no success badge and uses the "send the code" subtitle.
 */
@Composable
fun SquadInviteShareSheet(
    invite: SquadInvite,
    squadEmoji: String,
    squadName: String,
    memberCount: Int,
    onDismiss: () -> Unit,
) {
    SheetScaffold(onDismiss = onDismiss) {
        SquadInviteShareContent(
            invite = invite,
            squadEmoji = squadEmoji,
            squadName = squadName,
            memberCount = memberCount,
            justCreated = false,
        )
    }
}

/**
 * Invite card showing the squad code with copy and share actions and the current seat count.
 */
@Composable
fun SquadInviteShareContent(
    invite: SquadInvite,
    squadEmoji: String,
    squadName: String,
    memberCount: Int,
    justCreated: Boolean,
) {
    val colors = AppTheme.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Starts false and is set to true by the copy row; nothing here resets it, so the row keeps
    // showing "Copied" for as long as this composable stays in composition.
    var copied by remember { mutableStateOf(false) }

    // tr runs before format, so the looked-up template must still contain %1$s and %2$s. With code
    // "ABC123", %1$s becomes ABC123 and %2$s becomes the store link.
    val shareText = tr(
        "Join my wake squad on PushClock. We see who's actually up every morning. Download the app, create your account, and enter my squad code %1\$s in the Social tab. Download: %2\$s",
    ).format(invite.code, PLAY_STORE_LINK)

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Emoji badge; a success check marks a just-created squad
        Box(
            modifier = Modifier.size(88.dp).cardSurface(),
            contentAlignment = Alignment.Center,
        ) {
            Text(squadEmoji, fontSize = 44.sp)
            // The badge sits at the bottom-end corner of the emoji card, and its border in the
            // background color separates it from the card edge.
            if (justCreated) {
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .size(30.dp)
                        .background(colors.success, CircleShape)
                        .border(3.dp, colors.background, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Check, null, Modifier.size(14.dp), Color.White)
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty squad name falls back to a generic heading rather than leaving a blank
            // title.
            Text(if (squadName.isEmpty()) tr("Invite your friends") else squadName, textAlign = TextAlign.Center, style = AppType.title)
            Text(
                if (justCreated) tr("Squad created. Now fill the seats.") else tr("Send the code. They enter it in the Social tab."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = AppType.subtext,
            )
        }

        // Code card with copy action
        Column(Modifier.fillMaxWidth().cardSurface()) {
            Column(
                Modifier.fillMaxWidth().padding(Spacing.lg, vertical = Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(tr("INVITE CODE"), color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 0.6.sp, style = AppType.label)
                // maxLines = 1 keeps the code on one line at 34sp monospace, so a code too long
                // for the width is cut off rather than wrapped.
                Text(invite.code, fontSize = 34.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, letterSpacing = 2.sp, maxLines = 1)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            Row(
                Modifier.fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .pressable {
                        // Copies only the bare code, not the full share message built above.
                        clipboard.setText(AnnotatedString(invite.code))
                        copied = true
                    },
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                    null,
                    Modifier.size(18.dp),
                    if (copied) colors.success else colors.accent,
                )
                Text(
                    if (copied) tr("Copied") else tr("Copy Code"),
                    color = if (copied) colors.success else colors.accent,
                    style = AppType.headline,
                )
            }
        }

        // Seat pips: filled = members, ringed = open seats
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The strip always shows eight pips, and index seat (0 to 7) is filled when it is
                // below memberCount. For example, memberCount 3 gives three filled and five ringed
                // pips. A count of 8 or more fills all eight, and 0 or less leaves them all
                // ringed.
                repeat(8) { seat ->
                    if (seat < memberCount) {
                        Box(Modifier.size(32.dp).background(colors.accent.copy(alpha = 0.16f), CircleShape))
                    } else {
                        Box(Modifier.size(32.dp).border(1.5.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape))
                    }
                }
            }
            // The total 8 and the threshold 3 are literals that must stay in step with repeat(8).
            // With memberCount 3 the caption reads "3 of 8 seats · a squad gets going at 3".
            Text(
                tr("%1\$d of %2\$d seats · a squad gets going at %3\$d").format(memberCount, 8, 3),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = AppType.caption,
            )
        }

        // Share action and code expiry note
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Builds an ACTION_SEND intent of type text/plain carrying shareText, and wraps it in
            // a chooser with a null title so the user picks the target app. It is started from
            // LocalContext.
            ThreeDButton(
                text = tr("Share Invite"),
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareText)
                    }
                    context.startActivity(Intent.createChooser(intent, null))
                },
                modifier = Modifier.fillMaxWidth(),
                variant = ThreeDButtonVariant.Ink,
            )
            // A fixed caption; this code reads no expiry value from invite.
            Text(tr("Codes work for 7 days"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.caption)
        }
    }
}
