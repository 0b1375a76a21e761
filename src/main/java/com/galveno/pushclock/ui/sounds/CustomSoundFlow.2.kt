/*
 * Runs a full-screen flow for adding a custom alarm sound: the user either picks an audio file,
 * which is imported straight away, or records a clip and trims it before it is imported.
 * CustomSoundFlow keeps the current Phase, the recording being worked on, one shared clip player
 * and one Job slot, and swaps the child screen by phase. Every import goes through
 * czState.importAudio and ends in onSaved with a custom-group AlarmSound. While an import runs, a
 * saving flag shows a blocking overlay and turns off back and dim-tap dismissal. ImportScreen
 * launches a picker and explains failed imports, and SourceTile draws a tappable source tile.
 */
package com.galveno.pushclock.ui.sounds

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.pressable
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Steps of the flow. Trim carries the recording's file, its length in milliseconds, its waveform
 * samples and a default title, so these values travel with the phase rather than living in
 * separate state.
 */
internal sealed interface Phase {
    data object Choose : Phase
    data object Record : Phase
    data class Trim(
        val file: File,
        val durationMs: Long,
        val waveform: List<Float>,
        val title: String,
    ) : Phase
}

/**
 * Custom sound flow: import (Files / Record) → trim. Calls [onSaved] with a ready [AlarmSound]
 * once the user saves the clip.
 */
@Composable
internal fun CustomSoundFlow(
    alarmState: AlarmState,
    czState: CustomSoundsState,
    onDone: () -> Unit,
    onSaved: (AlarmSound) -> Unit,
) {
    val context = LocalContext.current
    // Every entry to the flow starts at Choose, because the phase is remembered only while the
    // flow stays in composition.
    var phase by remember { mutableStateOf<Phase>(Phase.Choose) }
    // Only one recording is kept at a time: a new recording deletes the old one, and exit or
    // dispose deletes whatever is left.
    var working by remember { mutableStateOf<File?>(null) } // file currently imported (to trim)
    // One player is shared with the trim screen, so stopping it here on exit or dispose also stops
    // any preview that is playing.
    val player = remember { AndroidSound.ClipPlayer() }
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    // Holds the running import coroutine. The save path, the file picker and the Cancel button all
    // cancel through it, and each import's finally block sets it back to null.
    var previewJob by remember { mutableStateOf<Job?>(null) }

    // Keyed on Unit, so this runs once when the flow enters composition. The flag stays set for
    // the flow's whole life and is cleared on dispose, after playback is stopped, the job is
    // cancelled and any unsaved recording is deleted.
    DisposableEffect(Unit) {
        alarmState.setInCustomSoundFlow(true)
        onDispose {
            player.stop()
            previewJob?.cancel()
            working?.delete()
            alarmState.setInCustomSoundFlow(false)
        }
    }

    // Clearing the reference after the delete means later cleanup calls find nothing to delete.
    fun deleteWorking() {
        working?.delete()
        working = null
    }
    // Playback and the job are stopped before the recording is deleted and control passes to
    // onDone.
    fun exit() {
        player.stop()
        previewJob?.cancel()
        deleteWorking()
        onDone()
    }

    // Both strings are resolved during composition and captured by the save and pick coroutines
    // below.
    val saveFailedMsg = tr("Couldn't save that clip. Try again.")
    val customSoundName = tr("Custom Sound")
    fun save(trimmed: File, title: String) {
        // Cancelling first means at most one import runs through previewJob at a time.
        previewJob?.cancel()
        // Import the trimmed clip in a coroutine and report any failure instead of silently
        // dismissing.
        saving = true
        previewJob = scope.launch {
            try {
                // The value importAudio returns becomes the sound's id; the trimmed clip is handed
                // over as a file Uri.
                val safe = czState.importAudio(android.net.Uri.fromFile(trimmed))
                // The recording is deleted only after the import succeeds. On failure it stays, so
                // the user can trim and save again.
                deleteWorking()
                // A blank title falls back to the default name, so a title of "  " is saved as the
                // translated "Custom Sound".
                onSaved(
                    AlarmSound(
                        id = safe,
                        name = title.ifBlank { customSoundName },
                        group = AlarmSound.GROUP_CUSTOM,
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancel from the Cancel button or from dispose ends the coroutine
                // as cancelled instead of showing the failure toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, saveFailedMsg, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, failure and cancel alike, so the trimmed copy is deleted, the
                // overlay always clears and previewJob never points at a finished job.
                trimmed.delete()
                saving = false; previewJob = null
            }
        }
    }

    // Storage Access Framework picker; a picked file is imported as a custom sound.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // A null uri means the picker was dismissed, so nothing happens. A picked file skips
            // recording and trimming and goes through the same import as a trimmed clip.
            previewJob?.cancel()
            saving = true
            previewJob = scope.launch {
                try {
                    val safe = czState.importAudio(uri)
                    // A picked file replaces any earlier recording, so that recording is discarded
                    // once the import succeeds.
                    deleteWorking()
                    onSaved(
                        AlarmSound(
                            id = safe,
                            name = customSoundName,
                            group = AlarmSound.GROUP_CUSTOM,
                        )
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(context, saveFailedMsg, Toast.LENGTH_SHORT).show()
                } finally {
                    // Unlike save, this path has no temporary file to delete, because the picked
                    // document is read through its Uri.
                    saving = false; previewJob = null
                }
            }
        }
    }

    // Block system back/gesture mid-save so the loading overlay can't be dismissed/back-navigated
    // away from. Disabled when idle so back behaves normally.
    Screen(
        backHandled = saving,
        onBack = { },
        showTopRow = false,
        showDim = true,
        onDimTap = if (saving) null else ({ exit() }),
    ) {
        // A Box lets the saving prompt be drawn on top of whichever phase screen is showing.
        Box(Modifier.fillMaxSize()) {
            // The phase is copied into a val so that Trim's properties can be read after a smart
            // cast, which the delegated var does not allow.
            when (val ph = phase) {
                Phase.Choose ->
                    ChooseScreen(
                        onPickFile = {
                            pickLauncher.launch(arrayOf("audio/*"))
                        },
                        onRecord = { phase = Phase.Record },
                        onCancel = { exit() },
                    )
                // Leaving Record for Trim keeps the new file as the working recording and gives it
                // the default title.
                Phase.Record ->
                    RecordScreen(
                        onBack = { phase = Phase.Choose },
                        onComplete = { file, dur, waveform ->
                            working?.delete()
                            working = file
                            phase = Phase.Trim(file, dur, waveform, customSoundName)
                        },
                    )
                is Phase.Trim ->
                    SoundTrimScreen(
                        audioFile = ph.file,
                        sourceDurationMs = ph.durationMs,
                        waveform = ph.waveform,
                        title = ph.title,
                        player = player,
                        onBack = {
                            previewJob?.cancel()
                            phase = Phase.Choose
                        },
                        onSave = { trimmed, title -> save(trimmed, title) },
                    )
            }

            // Cancel clears the overlay at once rather than waiting for the import's finally
            // block, which then resets the same state again.
            if (saving) {
                Prompt(
                    title = tr("Saving sound..."),
                    message = null,
                    actions = {
                        TextButton(
                            onClick = {
                                previewJob?.cancel()
                                saving = false
                                previewJob = null
                            }
                        ) { Text(tr("Cancel")) }
                    },
                )
            }
        }
    }
}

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
    // A dismissed picker returns null and is ignored, so the screen keeps showing its current
    // text.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) onImportFile()
    }
    // SideEffect runs after every successful composition, and the remembered flag limits the
    // launch to the first one. Leaving and re-entering the screen resets the flag and opens the
    // picker again.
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

        // weight(1f) gives this column the height left under the Cancel row, so its content is
        // centred in that space.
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
            if (error != null) {
                // A when expression with no else branch must cover every case, so a new Error case
                // needs a branch here. TooLong uses the fixed text when currentAppContext is null.
                val message = when (error) {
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
                // The retry button launches the picker directly, without checking the launched
                // flag, so it opens the picker on every tap.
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
                // clickable comes before padding, so the 8dp padding is part of the tap target.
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

/**
 * Draws a tappable card with the icon above the label on a faint white background. The caller's
 * modifier is applied before the clip and background, so sizing it from a parent Row sets the
 * card's footprint.
 */
@Composable
private fun SourceTile(
    icon: @Composable () -> Unit,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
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
