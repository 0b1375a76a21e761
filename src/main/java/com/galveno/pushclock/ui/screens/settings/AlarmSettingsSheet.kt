/*
 * Shows the alarm page's settings sheet: a centred header, then a card with two preference
 * switches and a row that opens a nested mission-recording sheet. Each row reads its value from a
 * flow in the app preferences and writes changes back through a suspending setter launched in the
 * composition's coroutine scope. The nested sheet is shown or hidden by a local flag that only
 * this composable sets and clears.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import kotlinx.coroutines.launch

/**
 * Alarm-page-specific settings: a rounded icon header, then a [SettingsSection] card with toggle rows.
 */
@Composable
fun AlarmSettingsSheet(onDismiss: () -> Unit) {
    val container = rememberContainer()
    val p = container.appPrefs
    val scope = rememberCoroutineScope()
    // Each switch shows true until its preference flow first emits, so a stored false can briefly
    // appear as on when the sheet opens.
    val sfxEnabled by p.pushupSoundEffectsEnabled.collectAsStateWithLifecycle(initialValue = true)
    val missionAlarmSoundEnabled by p.missionAlarmSoundEnabled.collectAsStateWithLifecycle(initialValue = true)
    val missionRecordingEnabled by p.missionRecordingEnabled.collectAsStateWithLifecycle(initialValue = true)
    // A plain remember flag, so an open recording sheet is not restored after the activity is
    // recreated.
    var showMissionRecordingSheet by remember { mutableStateOf(false) }

    SheetScaffold(onDismiss) {
        Header()

        SettingsSection(null) {
            // The switch does not hold its own state. Tapping it launches the preference write,
            // and the new position appears only once the flow emits the saved value. The lambda is
            // remembered per scope and preferences, so recompositions pass the same instance.
            SettingsToggleRow(
                icon = Icons.Filled.VolumeUp,
                title = tr("Sound Effects"),
                checked = sfxEnabled,
                onCheckedChange = remember(scope, p) { { on -> scope.launch { p.setPushupSoundEffectsEnabled(on) } } },
            )
            SettingsRowDivider()
            // Works like the row above, but reads and writes the mission alarm sound preference.
            SettingsToggleRow(
                icon = Icons.Filled.NotificationsActive,
                title = tr("Play Sound During Mission"),
                checked = missionAlarmSoundEnabled,
                onCheckedChange = remember(scope, p) { { on -> scope.launch { p.setMissionAlarmSoundEnabled(on) } } },
            )
            SettingsRowDivider()
            // This row opens a sheet instead of toggling, and its trailing slot only displays the
            // current recording state.
            SettingsRow(
                icon = Icons.Filled.Videocam,
                title = tr("Record My Missions"),
                onClick = remember { { showMissionRecordingSheet = true } },
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The On/Off label follows the recording preference's flow, so it updates when
                    // the nested sheet changes that value.
                    Text(
                        tr(if (missionRecordingEnabled) "On" else "Off"),
                        style = AppType.body,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    SettingsChevron()
                }
            }
        }
    }

    // Composed after the scaffold rather than inside it, so the recording sheet stacks above this
    // one. Its dismiss callback clears the flag, which removes it from composition.
    if (showMissionRecordingSheet) {
        MissionRecordingSheet(onDismiss = remember { { showMissionRecordingSheet = false } })
    }
}

@Composable
private fun Header() {
    val accent = AppTheme.current.accent
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 64 dp circle filled with the accent colour at 15% opacity, behind a 32 dp icon tinted
        // with the full accent.
        Surface(
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            color = accent.copy(alpha = 0.15f),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has a null content description because it is decorative and the title
                // text right below it names the sheet.
                Icon(Icons.Filled.Tune, contentDescription = null,
                    modifier = Modifier.size(32.dp), tint = accent)
            }
        }
        Text(tr("Alarm Settings"), style = AppType.title)
        Text(
            tr("Sound and recording preferences for your wake-up missions."),
            style = AppType.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
