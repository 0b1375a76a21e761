/*
 * Builds the full-screen cover a mission shows when a permission it needs is missing: a header, a
 * centered icon, title and body, a button that leads to the app's Settings page, and an optional
 * skip link. VoicePermissionDeniedView fills this shared cover with microphone icons and wires its
 * button to rememberMissionSettingsOpener. That opener marks a permission detour on the active
 * alarm manager for the live alarm before leaving for Settings. rememberMissionResumedHandler,
 * when called, cancels the pending re-ring of that same alarm in the alarm store. Both read the
 * live alarm id from a composition local, so neither touches alarm state when no live alarm id is
 * present.
 */
package com.galveno.pushclock.ui.mission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.alarm.LocalLiveAlarmId
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.pressable

/** Shared "fix Settings or skip" cover for mission permission states. */
@Composable
fun MissionPermissionCover(
    icon: ImageVector,
    actionIcon: ImageVector,
    title: String,
    body: String,
    accent: Color,
    onOpenSettings: () -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    // The icon, body and skip link use fg at 0.6 alpha, so they read dimmer than the full-strength
    // title.
    val fg = MaterialTheme.colorScheme.onBackground
    // There is no top padding, so MissionHeader sits flush at the top; the 24.dp padding covers
    // only start, end and bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MissionHeader(color = fg)
        // weight(1f) gives this inner column all the height left below the header, and
        // Arrangement.Center centers the icon-to-button group within that space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = fg.copy(alpha = 0.6f),
            )
            Spacer(Modifier.height(20.dp))
            Text(
                title,
                style = AppType.heading,
                color = fg,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                body,
                style = AppType.subtext,
                color = fg.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(40.dp))
            // enabled is fixed to true, so the button always calls onOpenSettings.
            VoicePrimaryButton(
                accent,
                actionIcon,
                tr("Open Settings"),
                enabled = true,
                onClick = onOpenSettings,
            )
            // The skip link is drawn only when a callback is given.
            if (onSkip != null) {
                Spacer(Modifier.height(12.dp))
                // remember keyed on onSkip keeps the same click lambda across recompositions until
                // a different callback is passed in.
                Text(
                    text = tr("Skip this mission"),
                    modifier = Modifier
                        .pressable(onClick = remember(onSkip) { { onSkip() } })
                        .padding(Spacing.sm),
                    style = AppType.subtext,
                    fontWeight = FontWeight.SemiBold,
                    color = fg.copy(alpha = 0.6f),
                )
            }
        }
    }
}

/** Cover shown when microphone access was denied, with a way to Settings and an optional skip. */
@Composable
fun VoicePermissionDeniedView(
    accent: Color,
    bodyText: String,
    onSkip: (() -> Unit)?,
) {
    // The opener is created here during composition, so the returned lambda captures the current
    // live alarm id and context.
    MissionPermissionCover(
        icon = Icons.Filled.MicOff,
        actionIcon = Icons.Filled.Mic,
        title = tr("Microphone access needed"),
        body = bodyText,
        accent = accent,
        onOpenSettings = rememberMissionSettingsOpener(),
        onSkip = onSkip,
    )
}

/**
 * Opens this app's details page in system Settings, first marking the
 * permission detour for the live alarm if there is one.
 */
@Composable
fun rememberMissionSettingsOpener(): () -> Unit {
    val context: Context = LocalContext.current
    val alarmId = LocalLiveAlarmId.current
    val activeAlarmManager = rememberContainer().activeAlarmManager
    // Keying on the alarm id, manager and context builds a new lambda whenever any of them
    // changes, so a click never acts on a stale alarm id.
    return remember(alarmId, activeAlarmManager, context) {
        {
            // The detour is begun before startActivity, so it stays recorded even if the launch
            // then fails.
            if (alarmId != null) activeAlarmManager.beginPermissionDetour(alarmId)
            // runCatching drops any exception from startActivity, such as
            // ActivityNotFoundException, so a failed launch leaves the user on this screen instead
            // of crashing.
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    )
                )
            }
        }
    }
}

/** On return from the Settings detour, cancels the pending re-ring of the live alarm. */
@Composable
fun rememberMissionResumedHandler(): () -> Unit {
    val alarmId = LocalLiveAlarmId.current
    val alarmStore = rememberContainer().alarmStore
    return remember(alarmId, alarmStore) {
        {
            // With no live alarm id the handler does nothing.
            if (alarmId != null) alarmStore.cancelPendingReRing(alarmId)
        }
    }
}
