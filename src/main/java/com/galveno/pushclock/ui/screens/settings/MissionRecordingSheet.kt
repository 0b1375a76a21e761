/*
 * Shows a settings sheet where the user turns mission recording on or off, backed by a stored
 * preference. The switch reads the preference as a lifecycle-aware flow and writes changes in a
 * coroutine, so its position follows the stored value rather than local state. Header draws an
 * icon, title and subtitle above the toggle section, and a privacy note closes the sheet.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import kotlinx.coroutines.launch

/** Optional setting to record the user's own mission initiation and completion. */
@Composable
fun MissionRecordingSheet(onDismiss: () -> Unit) {
    val appPrefs = rememberContainer().appPrefs
    val scope = rememberCoroutineScope()
    // Until the flow emits its first stored value, the switch shows on, so a user who turned
    // recording off may briefly see it enabled.
    val recording by appPrefs.missionRecordingEnabled.collectAsStateWithLifecycle(initialValue = true)
    SheetScaffold(onDismiss = onDismiss) {
        Header()

        SettingsSection {
            // onChange only starts a write in the sheet's composition scope and never sets
            // recording itself; the switch moves once the preference flow emits the new value, and
            // a write still running is cancelled if the sheet leaves composition.
            SettingsToggleRow(
                icon = Icons.Filled.Videocam,
                title = tr("Record missions"),
                value = recording,
                onChange = { scope.launch { appPrefs.setMissionRecordingEnabled(it) } },
            )
            // This caption sits inside the section under the switch and is shown whether recording
            // is on or off.
            Text(
                tr(
                    "Camera missions record their video: push-ups, squats, planks, and more. " +
                        "Missions without a camera record the mission screen, and a small selfie view is added to the video so your face is still in the clip. " +
                        "When you finish, the success screen offers it to share.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.caption,
                modifier = Modifier.padding(start = 50.dp, end = Spacing.lg, bottom = Spacing.md),
            )
        }
        // Placed outside the section and centred, so it reads as a note for the whole sheet rather
        // than the one toggle.
        Text(
            tr("Recordings are silent, never leave your phone, and are deleted automatically unless you share or save them."),
            style = AppType.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.sm),
        )
    }
}

@Composable
private fun Header() {
    val accent = AppTheme.current.accent
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 64 dp circle filled with the accent at 15% alpha sits behind a 32 dp icon drawn in the
        // full accent colour.
        Surface(
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            color = accent.copy(alpha = 0.15f),
        ) {
            // The Column centres the icon inside the circle.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // The content description is null, so the icon is decorative and the title below
                // carries the meaning.
                Icon(Icons.Filled.Videocam, null, Modifier.size(32.dp), tint = accent)
            }
        }
        Text(tr("Record My Missions"), style = AppType.title)
        Text(
            tr(
                "Capture yourself completing your wake-up mission, straight from the moment you press Start.",
            ),
            style = AppType.body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
