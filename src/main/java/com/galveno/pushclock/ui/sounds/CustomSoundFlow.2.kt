package com.galveno.pushclock.ui.sounds

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.pressable

// ─── Screen 1 — import ───────────────────────────────────────────────────────

@Composable
/**
 * Opens the system file picker once on entry. While it waits it says so
 * plainly; after a failed import it explains why and offers the file picker
 * again.
 */
private fun ImportScreen(
    onCancel: () -> Unit,
    onImportFile: () -> Unit,
    error: CustomSoundImport.Error?,
    amberDismiss: String,
    onDismiss: () -> Unit,
) {
    // One launch per entry to this screen: a failed import offers the picker
    // again as a button rather than opening it on top of the error.
    var launched by remember { mutableStateOf(false) }
    // A null uri means the picker was closed without a choice, so nothing is called and the screen
    // keeps showing its waiting text. The picked uri itself is not passed on.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) onImportFile()
    }
    // SideEffect runs after every successful recomposition, so the launched flag is what limits
    // this to a single launch. Because the flag lives in remember, it resets only when this screen
    // leaves composition and enters again.
    SideEffect {
        if (!launched) {
            launched = true
            launcher.launch(WAV_MIME)
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(24.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onCancel) { TitleT { Text(tr("Cancel"), color = GoldLead) } }
            Spacer(Modifier.weight(1f))
        }

        // The weight makes this column fill the height left below the Cancel row, so the centred
        // content sits in that space rather than the whole screen.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Rounded.UploadFile,
                contentDescription = null,
                tint = GoldLead,
                modifier = Modifier.size(64.dp),
            )
            Spacer(Modifier.height(16.dp))
            // A non-null error replaces the waiting text with the message, the retry button and
            // the dismiss link.
            if (error != null) {
                val message = when (error) {
                    // This when has no else branch, so adding a new Error case will not compile
                    // until it gets a message here. TooLong uses the fixed text only when
                    // currentAppContext is null.
                    CustomSoundImport.Error.TooLong ->
                        currentAppContext?.let { CustomSoundImport.formatTooLong(it) }
                            ?: tr("Keep files at 10 seconds or under.")
                    CustomSoundImport.Error.NotPlayable ->
                        tr("Couldn't read that recording.")
                }
                Text(
                    text = message,
                    color = Color.White,
                    style = AppType.body.copy(fontWeight = FontWeight.SemiBold),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = tr("Different file needed. 10 seconds or under keeps your rooster snappy."),
                    color = SoftWhite,
                    style = AppType.subtext,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                // The retry button calls the launcher directly and ignores the launched flag, so
                // every tap opens the picker again.
                Row(
                    modifier = Modifier
                        .clip(AppShapes.card)
                        .background(GoldLead)
                        .pressable(strong = true, onClick = { launcher.launch(WAV_MIME) })
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.UploadFile,
                        contentDescription = null,
                        tint = DnaTip,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = tr("Try another file"),
                        color = DnaTip,
                        style = AppType.subtext.copy(fontWeight = FontWeight.Bold),
                    )
                }
                Spacer(Modifier.height(16.dp))
                // The caller supplies the dismiss label. The click modifier comes before the
                // padding, so the 8dp padding is part of the tap area.
                Text(
                    text = amberDismiss,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp),
                    color = Color.White.copy(alpha = 0.6f),
                    style = AppType.subtext,
                    textAlign = TextAlign.Center,
                )
            } else {
                Text(
                    text = tr("Opening your file picker…"),
                    color = Color.White,
                    style = AppType.body.copy(fontWeight = FontWeight.SemiBold),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun SourceTile(
    icon: @Composable () -> Unit,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after pressable, so the whole tile, including its 24dp vertical padding,
    // responds to presses.
    Column(
        modifier = modifier
            .clip(AppShapes.card)
            .background(Color.White.copy(alpha = 0.08f))
            .pressable(onClick = onClick)
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon()
        Text(text = label, color = Color.White, style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold))
    }
}

// ─── Screen 3 — progress ─────────────────────────────────────────────────────

@Composable
private fun ImportingScreen(onCancel: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onCancel) { TitleT { Text(tr("Cancel"), color = GoldLead) } }
            Spacer(Modifier.weight(1f))
        }
        // This spacer and the one after the label have equal weights, so the spinner and label sit
        // midway between the Cancel row and the bottom.
        Spacer(Modifier.weight(1f))
        CircularProgressIndicator(color = accent)
        Text(
            text = tr("Preparing your sound…"),
            modifier = Modifier.padding(top = 20.dp),
            color = Color.White.copy(alpha = 0.6f),
            style = AppType.subtext,
        )
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun ImportErrorDialog(onDismiss: () -> Unit) {
    // A tap outside the dialog, or back, and the OK button both call onDismiss, so each way of
    // closing takes the same path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { TitleT { Text(tr("OK"), color = GoldLead) } }
        },
        title = { TitleT { Text(tr("Couldn't load that file"), color = Color.White) } },
        text = { Text(tr("Pick a different audio file."), color = SoftWhite) },
    )
}
