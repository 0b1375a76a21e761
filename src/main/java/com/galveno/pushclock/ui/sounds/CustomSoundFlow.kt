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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    var phase by remember { mutableStateOf<Phase>(Phase.Choose) }
    var working by remember { mutableStateOf<File?>(null) } // file currently imported (to trim)
    val player = remember { AndroidSound.ClipPlayer() }
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    var previewJob by remember { mutableStateOf<Job?>(null) }

    DisposableEffect(Unit) {
        // Paired with the false in onDispose, so the flag is set exactly while this flow is
        // composed.
        alarmState.setInCustomSoundFlow(true)
        onDispose {
            player.stop()
            previewJob?.cancel()
            // Removes the recorded file if the flow leaves composition without exit or a
            // successful save.
            working?.delete()
            alarmState.setInCustomSoundFlow(false)
        }
    }

    fun deleteWorking() {
        working?.delete()
        working = null
    }
    // Stops playback and cancels work before deleting the working file and handing control back
    // with onDone.
    fun exit() {
        player.stop()
        previewJob?.cancel()
        deleteWorking()
        onDone()
    }

    // Resolved here so the coroutine and picker callbacks use already-resolved strings.
    val saveFailedMsg = tr("Couldn't save that clip. Try again.")
    val customSoundName = tr("Custom Sound")
    fun save(trimmed: File, title: String) {
        // Cancels any running job first, so at most one job is held in previewJob.
        previewJob?.cancel()
        // Import the trimmed clip in a coroutine and report any failure instead of silently
        // dismissing.
        saving = true
        // The save job is stored in previewJob so the prompt's Cancel, Trim's back and exit can
        // all cancel it through one reference.
        previewJob = scope.launch {
            try {
                // A file Uri lets the trimmed local clip go through the same importAudio path as a
                // picked document.
                val safe = czState.importAudio(android.net.Uri.fromFile(trimmed))
                // The trimmed copy is deleted only after importAudio has returned; on failure or
                // cancel this line is not reached.
                trimmed.delete()
                deleteWorking()
                onSaved(
                    AlarmSound(
                        id = safe,
                        name = title.ifBlank { customSoundName },
                        group = AlarmSound.GROUP_CUSTOM,
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling from the saving prompt, exit or dispose ends the
                // coroutine quietly instead of being caught below and shown as a failure toast.
                throw e
            } catch (e: Exception) {
                Toast.makeText(context, saveFailedMsg, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, failure and cancel alike, so the overlay always clears and
                // previewJob never points at a finished job.
                saving = false; previewJob = null
            }
        }
    }

    // Storage Access Framework picker; a picked file is imported as a custom sound.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            previewJob?.cancel()
            saving = true
            previewJob = scope.launch {
                try {
                    val safe = czState.importAudio(uri)
                    // A picked file is saved directly, so any earlier recording is no longer
                    // needed and is removed.
                    deleteWorking()
                    onSaved(
                        AlarmSound(
                            id = safe,
                            name = customSoundName,
                            group = AlarmSound.GROUP_CUSTOM,
                        )
                    )
                } catch (e: CancellationException) {
                    // Same as in save: cancellation must propagate, or the generic catch would
                    // report a user cancel as a failed import.
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(context, saveFailedMsg, Toast.LENGTH_SHORT).show()
                } finally {
                    // Clears the overlay and job reference on every outcome, including cancel.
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
        Box(Modifier.fillMaxSize()) {
            when (val ph = phase) {
                Phase.Choose ->
                    ChooseScreen(
                        onPickFile = {
                            pickLauncher.launch(arrayOf("audio/*"))
                        },
                        onRecord = { phase = Phase.Record },
                        onCancel = { exit() },
                    )
                Phase.Record ->
                    RecordScreen(
                        onBack = { phase = Phase.Choose },
                        onComplete = { file, dur, waveform ->
                            working?.delete()
                            working = file
                            phase = Phase.Trim(file, dur, waveform, "Custom Sound")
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

            // Drawn after the phase content inside the Box, so the prompt sits above it.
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

@Composable
private fun ChooseScreen(onPickFile: () -> Unit, onRecord: () -> Unit, onCancel: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onCancel) {
                Text(
                    text = tr("Cancel"),
                    color = Color.White.copy(alpha = 0.85f),
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.weight(1f))
        }
        // Together with the weighted spacer at the end, this centres the content block vertically
        // in the free space.
        Spacer(Modifier.weight(1f))
        Text(
            tr("Upload a sound\nto wake up to."),
            color = Color.White,
            style = AppType.title.copy(fontSize = 32.sp),
            fontWeight = FontWeight.Bold,
        )
        Text(
            tr("Import an audio file or record your own. You can trim and fine-tune it next."),
            color = Color.White.copy(alpha = 0.6f),
            style = AppType.subtext,
            modifier = Modifier.padding(top = 12.dp),
        )
        Spacer(Modifier.height(40.dp))
        Text(
            tr("Choose an audio file"),
            style = AppType.label,
            fontWeight = FontWeight.Bold,
            color = Color.White.copy(alpha = 0.5f),
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SourceTile(
                icon = {
                    Icon(
                        imageVector = Icons.Filled.FolderOpen,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                },
                title = tr("Files"),
                onClick = onPickFile,
                modifier = Modifier.weight(1f),
            )
            SourceTile(
                icon = {
                    Icon(
                        imageVector = Icons.Filled.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                },
                title = tr("Record"),
                onClick = onRecord,
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            tr("MP3, M4A, WAV or AIFF · up to 30s"),
            color = Color.White.copy(alpha = 0.4f),
            style = AppType.label.copy(fontSize = 11.sp),
            modifier = Modifier.padding(top = 10.dp),
        )
        Spacer(Modifier.weight(1f))
    }
}

@androidx.compose.runtime.Composable
private fun SourceTile(
    icon: @Composable () -> Unit,
    title: String,
    onClick: () -> Unit,
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
) {
    val dark = androidx.compose.foundation.isSystemInDarkTheme()
    // In light theme the tile is white with no border; dark theme gets a dark fill plus a 1dp
    // outline.
    val fill = if (dark) androidx.compose.ui.graphics.Color(0xFF1E1E20) else androidx.compose.ui.graphics.Color(0xFFFFFFFF)
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(fill)
            .then(
                if (dark) androidx.compose.ui.Modifier.border(1.dp, androidx.compose.ui.graphics.Color(0xFF38383A), shape)
                else androidx.compose.ui.Modifier
            )
            .clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon()
        Text(
            title,
            style = AppType.cellTitle,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}
