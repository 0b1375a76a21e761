package com.galveno.pushclock.ui.sounds

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.audio.AudioRecorderController
import com.galveno.pushclock.data.CustomSoundStore
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.permissions.PermissionRequestHandle
import com.galveno.pushclock.ui.dismissKeyboardOnTap
import com.galveno.pushclock.ui.theme.AppType
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stops without reporting a file, unlike onRecordClick.
 */
internal fun stopRecording(controller: AudioRecorderController, onStopped: () -> Unit) {
    controller.stop()
    onStopped()
}

internal fun onRecordClick(handle: PermissionRequestHandle, controller: AudioRecorderController, recording: State<Boolean>, onRecorded: (File, Long, Long) -> Unit, clipStartMs: State<Long>, clipEndMs: State<Long>) {
    // Permission is checked before anything else, so neither start nor stop runs until it is
    // granted.
    if (!handle.isGranted()) {
        handle.request()
    } else if (recording.value) {
        // Stop
        val f = controller.stop()
        // If stop() yields no file, nothing is reported and the clip bounds are dropped.
        if (f != null) onRecorded(f, clipStartMs.value, clipEndMs.value)
    } else {
        controller.start()
    }
}

@Composable
private fun TrimScreen(store: CustomSoundStore, file: File, durationMs: Long, amplitudes: List<Float>, initialName: String, onSaved: (AlarmSound) -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A floor of 500 ms keeps the trimmer's range non-trivial. A 200 ms take is shown as 500 ms,
    // so the 500 ms minimum span can still be met.
    val d = durationMs.coerceAtLeast(500L)
    // Keyed on initialName, so a new initial name replaces any edits in progress.
    var name by remember(initialName) { mutableStateOf(initialName) }
    var startMs by remember { mutableLongStateOf(0L) }
    // The initial selection is capped at 30 s. A 45 s take starts at 0..30000, and a 12 s take
    // starts at 0..12000.
    var endMs by remember { mutableLongStateOf(min(d, 30_000L)) }
    var saving by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }

    // Preview playback of the selected range.
    var previewing by remember { mutableStateOf(false) }
    val player = remember { MediaPlayer() }
    DisposableEffect(Unit) {
        onDispose {
            // Release runs when the screen leaves composition. runCatching absorbs stop() throwing
            // when the player was never started.
            runCatching { player.stop(); player.release() }
        }
    }

    val focusManager = LocalFocusManager.current

    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .dismissKeyboardOnTap(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onCancel) { Text(tr("Cancel"), color = Color.White.copy(alpha = 0.7f)) }
            Spacer(Modifier.weight(1f))
            Text(tr("Fine-Tune"), style = AppType.headline, color = Color.White)
            Spacer(Modifier.weight(1f))
            // Save stays disabled until the selection spans at least 500 ms.
            val span = endMs - startMs
            TextButton(
                enabled = !saving && span >= 500L,
                onClick = {
                    scope.launch {
                        // Setting saving disables the Save button while the write runs, so a
                        // second tap cannot start a parallel save.
                        saving = true
                        val sound = withContext(Dispatchers.IO) { store.save(file, name, startMs, endMs) }
                        // A null result from the store means the save failed and shows the error
                        // dialog instead of leaving the screen.
                        if (sound == null) showDialog = true else onSaved(sound)
                        saving = false
                    }
                },
            ) { Text(if (saving) tr("Saving…") else tr("Save"), color = Color.White) }
        }

        Spacer(Modifier.height(24.dp))
        Text(tr("NAME"), style = AppType.label, color = Color.White.copy(alpha = 0.5f))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            singleLine = true,
        )

        Spacer(Modifier.height(28.dp))
        Text(tr("TRIM"), style = AppType.label, color = Color.White.copy(alpha = 0.5f))
        WaveformTrimmer(
            amplitudes = amplitudes,
            durationMs = d,
            startMs = startMs,
            endMs = endMs,
            onRangeChange = { s, e -> startMs = s; endMs = e },
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .padding(top = 12.dp),
        )
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(formatMs(startMs), style = AppType.stat(12.sp, FontWeight.Normal), color = Color.White.copy(alpha = 0.6f))
            Text(
                "${formatMs(endMs - startMs)} selected",
                style = AppType.stat(12.sp), color = Color.White,
            )
            Text(formatMs(endMs), style = AppType.stat(12.sp, FontWeight.Normal), color = Color.White.copy(alpha = 0.6f))
        }
        Text(
            tr("Drag the handles to set the clip. Max 30s."),
            style = AppType.label.copy(fontSize = 11.sp),
            color = Color.White.copy(alpha = 0.4f),
            modifier = Modifier.padding(top = 4.dp),
        )

        Spacer(Modifier.height(28.dp))
        Button(
            onClick = {
                if (previewing) {
                    // stop() then reset() returns the player to idle so the next preview can set
                    // its data source again.
                    runCatching { player.stop(); player.reset() }
                    previewing = false
                } else {
                    // Any failure from setDataSource or prepare is swallowed here, and previewing
                    // is left false.
                    runCatching {
                        // setDataSource is only allowed in the idle state, so reset first. This
                        // also covers a player still holding an earlier preview.
                        player.reset()
                        player.setDataSource(file.absolutePath)
                        player.isLooping = true
                        player.prepare()
                        player.seekTo(startMs.toInt())
                        player.start()
                        previewing = true
                        scope.launch {
                            // Polls every 100 ms, so playback can run up to about 100 ms past
                            // endMs. The loop also ends as soon as previewing is cleared by the
                            // Stop button, and then resets the player.
                            while (previewing && player.currentPosition < endMs) kotlinx.coroutines.delay(100)
                            runCatching { player.stop(); player.reset() }
                            previewing = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (previewing) tr("Stop preview") else tr("Preview selection")) }
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) { Text(tr("Save failed"), color = Color.White) }
            },
            title = { Text(tr("Save failed")) },
        )
    }
}
