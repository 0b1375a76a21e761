/*
 * Runs a full-screen flow for adding a custom alarm sound, driven by one `phase` state: Choose,
 * then Importing or Record, then Trim. A picked file goes through `importSound` in a cancellable
 * coroutine, and a recording comes back from `RecordScreen`. Either way the working file is kept
 * in `temp`, and the flow moves to `TrimScreen` with that file's duration, waveform amplitudes and
 * a starting name. `TrimScreen` previews the selected range with a `MediaPlayer` and saves it
 * through `CustomSoundStore`. `WaveformTrimmer` and `TrimHandle` map drag distances to
 * milliseconds and keep the clip between 500 ms and 30 s long.
 */
package com.galveno.pushclock.ui.sounds

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.audio.AudioImporter
import com.galveno.pushclock.audio.AudioRecorderController
import com.galveno.pushclock.audio.ImportResult
import com.galveno.pushclock.audio.WaveformExtractor
import com.galveno.pushclock.data.CustomSoundStore
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.rememberPermissionRequest
import com.galveno.pushclock.ui.dismissKeyboardOnTap
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.PushClockTheme
import com.galveno.pushclock.ui.theme.SystemTint
import com.galveno.pushclock.ui.theme.pressable
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Custom sound flow: choose (Files / Record) → import or record → trim, name and save. Calls
 * [onSaved] with the saved [AlarmSound]; [onDismiss] when the user leaves without saving.
 */
@Composable
fun CustomSoundFlow(store: CustomSoundStore, onSaved: (AlarmSound) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Current step of the flow; every screen change in this file is a write to this state, and the
    // `when` below draws the matching screen.
    val phase = remember { mutableStateOf<Phase>(Phase.Choose) }
    // The working file (an import or a recording) until it is saved or the flow leaves.
    val temp = remember { mutableStateOf<File?>(null) }
    // Set by `importSound` when an import fails; while true, the error dialog is drawn on top of
    // whatever screen is showing.
    val importError = remember { mutableStateOf(false) }
    // Handle of the running import, kept so that Back and the Importing screen's Cancel can stop
    // it; cancelling a job that has already finished has no effect.
    var importJob by remember { mutableStateOf<Job?>(null) }
    // Resolved here, in composition, because `tr` is composable and the recording callback is not;
    // only recordings use it, while imports fall back to their own literal.
    val customSoundName = tr("Custom Sound")
    // Keyed on `Unit`, so it is set up once; when the flow leaves composition, `TempFileCleanup`
    // deletes whatever file `temp` holds at that moment.
    DisposableEffect(Unit) { TempFileCleanup(temp) }

    // Storage Access Framework picker; a picked file is normalized, then trimmed.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // The phase is switched before the coroutine starts, so the spinner shows at once and
            // the Cancel button has a job to cancel.
            phase.value = Phase.Importing
            // Launched in the composable's scope, so the import is also cancelled if the whole
            // flow leaves composition.
            importJob = scope.launch { importSound(context, uri, temp, phase, importError) }
        }
    }

    // On the chooser, Back leaves the flow; on any other screen it cancels any import still
    // running and returns to the chooser instead.
    BackHandler {
        if (phase.value == Phase.Choose) onDismiss() else {
            importJob?.cancel()
            phase.value = Phase.Choose
        }
    }

    // Drawn on black under the app's dark colours, so text fields stay readable under either appearance.
    PushClockTheme(darkTheme = true) { Box(Modifier.fillMaxSize().background(Color.Black)) {
        // `ph` is captured so that the `Trim` branch can read the file, duration, amplitudes and
        // name through a smart cast.
        when (val ph = phase.value) {
            Phase.Choose -> ChooseScreen(
                onPickFile = { pickLauncher.launch(arrayOf("audio/*")) },
                onRecord = { phase.value = Phase.Record },
                onCancel = onDismiss,
            )
            // A new recording deletes the previous working file before replacing it, so at most
            // one temp file is tracked at a time.
            Phase.Record -> RecordScreen(
                onRecorded = { file, durationMs, amplitudes ->
                    temp.value?.delete()
                    temp.value = file
                    phase.value = Phase.Trim(file, durationMs, amplitudes, customSoundName)
                },
                onCancel = { phase.value = Phase.Choose },
            )
            // Cancel both stops the import job and leaves the spinner; without the cancel, a
            // finished import could still move the flow on to Trim.
            Phase.Importing -> ImportingScreen(
                onCancel = {
                    importJob?.cancel()
                    phase.value = Phase.Choose
                },
            )
            is Phase.Trim -> TrimScreen(
                store = store,
                file = ph.file,
                durationMs = ph.durationMs,
                amplitudes = ph.amplitudes,
                initialName = ph.initialName,
                onSaved = onSaved,
                onCancel = { phase.value = Phase.Choose },
            )
        }
    } }

    // Drawn outside the phase switch so it can sit over the chooser, which is where the failure
    // branch of `importSound` sends the flow.
    if (importError.value) ImportErrorDialog(onDismiss = { importError.value = false })
}

// Accent of the trim handles, buttons and spinner.
private val accent: Color
    /**
     * A getter rather than a stored value because it reads the current theme, which is only
     * available during composition.
     */
    @Composable get() = AppTheme.current.accent

// Record-button red.
private val recordRed: Color
    /**
     * Read from the theme palette on each access, for the same reason as `accent`.
     */
    @Composable get() = SystemTint.RED.color

/** Imports the picked file and advances to trimming on success. */
private suspend fun importSound(
    context: Context,
    uri: Uri,
    temp: MutableState<File?>,
    phase: MutableState<Phase>,
    importError: MutableState<Boolean>,
) {
    // Read before normalizing; when no display name comes back, the trimmer opens with the literal
    // fallback below.
    val name = AudioImporter.displayName(context, uri)
    // `normalize` suspends, so cancelling `importJob` here stops the import before any phase
    // change is made.
    when (val result = AudioImporter.normalize(context, uri)) {
        is ImportResult.Success -> {
            // The previous working file is deleted before `temp` takes the new one, so a second
            // import does not leave an orphan file.
            temp.value?.delete()
            temp.value = result.file
            // Capped at 4000 ms; on timeout `withTimeoutOrNull` yields null, the list becomes
            // empty, and the trimmer draws its 60 flat placeholder bars.
            val amplitudes = withTimeoutOrNull(4_000) {
                WaveformExtractor.peaks(result.file)
            } ?: emptyList()
            // The waveform is best-effort: if the decode blows its budget we
            // still open the trimmer and just draw no waveform.
            phase.value = Phase.Trim(
                file = result.file,
                durationMs = result.durationMs,
                amplitudes = amplitudes,
                initialName = name ?: "Custom Sound",
            )
        }
        is ImportResult.Failure -> {
            // The flag is raised before the flow returns to the chooser, so the error dialog
            // appears over that screen.
            importError.value = true
            phase.value = Phase.Choose
        }
    }
}

/** Deletes the working temp file when the effect is disposed. */
private class TempFileCleanup(private val temp: MutableState<File?>) : DisposableEffectResult {
    /**
     * Runs when the `DisposableEffect` in `CustomSoundFlow` is disposed; it deletes the file
     * `temp` points to at that moment, if there is one.
     */
    override fun dispose() {
        temp.value?.delete()
    }
}

/**
 * First screen of the flow: a heading, two source tiles (Files and Record) and a format hint, with
 * all actions passed in as callbacks.
 */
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
        // This spacer and the last one both take weight 1, so the content block is centred
        // vertically below the Cancel row.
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

/**
 * Tappable card with an icon over a title; the fill and border follow the system dark-mode
 * setting.
 */
@androidx.compose.runtime.Composable
private fun SourceTile(
    icon: @Composable () -> Unit,
    title: String,
    onClick: () -> Unit,
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
) {
    // Reads the device setting, not the `darkTheme = true` wrapper set by `CustomSoundFlow`, so in
    // light system mode the tile is white with no border.
    val dark = androidx.compose.foundation.isSystemInDarkTheme()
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

// ─── Screen 3 — progress ─────────────────────────────────────────────────────

@Composable
private fun ImportingScreen(onCancel: () -> Unit) {
    // Shown while `importSound` runs; it has no progress value, only a spinner and a Cancel
    // button.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onCancel) { Text(tr("Cancel"), color = Color.White) }
            Spacer(Modifier.weight(1f))
        }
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
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr("OK"), color = accent) }
        },
        title = { Text(tr("Couldn't import audio")) },
        text = { Text(tr("Pick a different audio file.")) },
    )
}

// Recording screen: starts and stops the recorder, tracks its state and lays out
// the record button, timer and hints.
@Composable
private fun RecordScreen(
    onRecorded: (file: File, durationMs: Long, amplitudes: List<Float>) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered, so one recorder instance survives recompositions; it is released both by Cancel
    // and when the screen is disposed.
    val controller = remember { AudioRecorderController(context) }
    // Recorder state is collected with lifecycle awareness, and each change recomposes the timer,
    // the button shape and the tap handling.
    val isRecording by controller.isRecording.collectAsStateWithLifecycle()
    val elapsedMs by controller.elapsedMs.collectAsStateWithLifecycle()
    val amplitudes by controller.amplitudes.collectAsStateWithLifecycle()

    val micPerm = AppPermission.MICROPHONE
    // Permission state for the microphone; it decides whether a tap on the button asks for access
    // or records.
    val request = rememberPermissionRequest(micPerm)

    // Release the recorder when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { controller.release() } }

    // Auto-stop at 30s, in an effect rather than during composition.
    LaunchedEffect(isRecording, elapsedMs >= 30_000L) {
        // The effect is keyed on `isRecording` and on the threshold boolean rather than on
        // `elapsedMs`, so it restarts only when recording starts or stops or 30 s is crossed, not
        // on every timer tick.
        if (!isRecording || elapsedMs < 30_000L) return@LaunchedEffect
        // `stop()` returns a nullable file; on null nothing is handed on and the screen stays,
        // otherwise the flow moves to trimming with the elapsed time and amplitudes.
        controller.stop()?.let { onRecorded(it, elapsedMs, amplitudes) }
    }

    // The inner mark shrinks from 80 dp to 36 dp while recording and, below, turns from a circle
    // into a rounded square.
    val recordButtonSize by animateDpAsState(
        targetValue = if (isRecording) 36.dp else 80.dp,
        label = "rec",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Releases the recorder before leaving so that recording stops at once rather than
            // when the screen is disposed.
            TextButton(onClick = {
                controller.release()
                onCancel()
            }) { Text(tr("Cancel"), color = Color.White) }
            Spacer(Modifier.weight(1f))
        }

        Spacer(Modifier.weight(1f))

        // Live timer, for example `65_400` ms shows as "1:05".
        Text(
            text = formatMs(elapsedMs),
            color = Color.White,
            style = AppType.stat(56.sp, FontWeight.Bold),
        )
        Text(
            text = if (isRecording) tr("Recording… tap to stop") else tr("Tap to start recording"),
            color = Color.White.copy(alpha = 0.6f),
            style = AppType.subtext,
            modifier = Modifier.padding(top = 8.dp),
        )

        Spacer(Modifier.height(48.dp))

        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .border(4.dp, recordRed.copy(alpha = 0.3f), CircleShape)
                .pressable {
                    // Tap order matters: without permission it only asks for access; otherwise it
                    // stops a running recording or starts a new one.
                    when {
                        !request.isGranted -> request.launch()
                        // A manual stop hands over the same values as the 30 s auto-stop, using
                        // the latest collected elapsed time and amplitudes.
                        isRecording -> controller.stop()?.let { onRecorded(it, elapsedMs, amplitudes) }
                        else -> controller.start()
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(recordButtonSize)
                    .clip(if (isRecording) RoundedCornerShape(8.dp) else CircleShape)
                    .background(recordRed),
            )
        }

        // The hint stays visible until the permission is granted.
        if (!request.isGranted) {
            Text(
                text = tr("Microphone access needed"),
                color = Color.White.copy(alpha = 0.6f),
                style = AppType.caption,
                modifier = Modifier.padding(top = 16.dp),
            )
        }

        Spacer(Modifier.weight(1f))
    }
}

/**
 * Last step: name the sound, choose a range of at most 30 s and at least 500 ms, preview it and
 * save it.
 */
@Composable
private fun TrimScreen(store: CustomSoundStore, file: File, durationMs: Long, amplitudes: List<Float>, initialName: String, onSaved: (AlarmSound) -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Floor of 500 ms so that even a very short clip leaves room for the minimum span, for example
    // a 200 ms recording is treated as 500 ms.
    val d = durationMs.coerceAtLeast(500L)
    // Keyed on `initialName`, so a new sound with a different suggested name resets the field.
    var name by remember(initialName) { mutableStateOf(initialName) }
    var startMs by remember { mutableLongStateOf(0L) }
    // The selection starts at the whole clip, capped at 30 s; for a 45 s file the range is 0 to
    // 30_000.
    var endMs by remember { mutableLongStateOf(min(d, 30_000L)) }
    var saving by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }

    // Preview playback of the selected range.
    var previewing by remember { mutableStateOf(false) }
    // One player is kept for the screen's lifetime and reused for each preview; on dispose it is
    // stopped and released inside `runCatching`, so an exception there doesn't escape disposal.
    val player = remember { MediaPlayer() }
    DisposableEffect(Unit) {
        onDispose {
            runCatching { player.stop(); player.release() }
        }
    }

    // Used by the keyboard's Done action to drop focus from the name field.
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
            // Save is enabled only for a span of at least 500 ms and only while no save is
            // running.
            val span = endMs - startMs
            TextButton(
                enabled = !saving && span >= 500L,
                onClick = {
                    scope.launch {
                        saving = true
                        // The save runs on the IO dispatcher; a null result shows the failure
                        // dialog, otherwise the caller gets the new sound, and `saving` is cleared
                        // in both cases.
                        val sound = withContext(Dispatchers.IO) { store.save(file, name, startMs, endMs) }
                        if (sound == null) showDialog = true else onSaved(sound)
                        saving = false
                    }
                },
            ) { Text(if (saving) tr("Saving…") else tr("Save"), color = Color.White) }
        }

        Spacer(Modifier.height(24.dp))
        Text(tr("NAME"), style = AppType.label, color = Color.White.copy(alpha = 0.5f))
        // Single-line field; Done clears focus, and a tap outside the field does the same through
        // `dismissKeyboardOnTap`.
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
        // Given `d` rather than the raw duration, so the handle positions and their limits use the
        // same 500 ms floor as `endMs`.
        WaveformTrimmer(
            amplitudes = amplitudes,
            durationMs = d,
            startMs = startMs,
            endMs = endMs,
            onChange = { s, e -> startMs = s; endMs = e },
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .padding(top = 12.dp),
        )
        // Shows the start, the selected span and the end, each formatted by `formatMs`.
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
        // Toggles the preview: a second tap stops and resets the player, and the first tap plays
        // the selected range from the start handle.
        Button(
            onClick = {
                if (previewing) {
                    // Once `previewing` is cleared, the polling loop below also exits on its next
                    // check.
                    runCatching { player.stop(); player.reset() }
                    previewing = false
                } else {
                    runCatching {
                        // `setDataSource` needs an idle player, which `reset` returns it to;
                        // `prepare` is synchronous, so playback can start right after.
                        player.reset()
                        player.setDataSource(file.absolutePath)
                        player.isLooping = false
                        player.prepare()
                        // `MediaPlayer.seekTo` takes an `Int`, so the start offset is narrowed
                        // from `Long`.
                        player.seekTo(startMs.toInt())
                        player.start()
                        previewing = true
                        // Polls every 100 ms and ends when the preview is cancelled, playback
                        // stops or the position reaches `endMs`; with `endMs` at 12_000, playback
                        // stops within about 100 ms after 12 s.
                        scope.launch {
                            while (previewing && player.isPlaying && player.currentPosition < endMs) kotlinx.coroutines.delay(100)
                            runCatching { player.stop(); player.reset() }
                            previewing = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (previewing) tr("Stop preview") else tr("Preview selection")) }
    }

    // Shown when `store.save` returns null; dismissing it leaves the trim state as it was.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) { Text(tr("OK")) }
            },
            title = { Text(tr("Couldn't save sound")) },
        )
    }
}

/**
 * `BoxWithConstraints` supplies the track width that both the drawing and the drag maths need.
 */
@Composable
private fun WaveformTrimmer(
    amplitudes: List<Float>,
    durationMs: Long,
    startMs: Long,
    endMs: Long,
    onChange: (Long, Long) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        waveformTrimmerContent(density, startMs, endMs, durationMs, onChange, amplitudes)
    }
}

/**
 * The visible handle bar is narrower than its touch area.
 */
private val HandleBarWidth = 6.dp
/**
 * With a 6 dp bar, this leaves 19 dp of touch margin on each side.
 */
private val HandleHitWidth = 44.dp // bar + swipe margin each side

// ── Waveform + trim ───────────────────────────────────────────────────────────

@Composable
private fun BoxWithConstraintsScope.waveformTrimmerContent(
    density: Density,
    startMs: Long,
    endMs: Long,
    durationMs: Long,
    onRangeChanged: (start: Long, end: Long) -> Unit,
    amplitudes: List<Float>,
) {
    // Maps a time to a horizontal offset within the track; with a 60_000 ms clip on a 300 dp
    // track, 15_000 ms maps to 75 dp.
    fun msToX(posMs: Long): Dp = (posMs.toFloat() / durationMs * maxWidth.value).dp

    // Drag deltas arrive in pixels, so the track width is converted to pixels for the ms
    // conversion.
    val trackWidthPx = with(density) { maxWidth.toPx() }
    // With no amplitudes, 60 low placeholder bars are drawn so the track is still visible.
    val bars = amplitudes.ifEmpty { List(60) { 0.15f } }

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each bar gets an equal share of the width, and its height fraction is clamped to between
        // 0.04 and 1, so silent samples still show.
        bars.forEach { amp ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(amp.coerceIn(0.04f, 1f))
                    .background(
                        Color.White.copy(alpha = 0.45f),
                        RoundedCornerShape(1.dp),
                    )
            )
        }
    }

    // Dims the part before the start handle, from the left edge up to `startMs`.
    Box(
        modifier = Modifier
            .width(msToX(startMs))
            .fillMaxHeight()
            .background(Color.Black.copy(alpha = 0.55f)),
    )

    // Dims the part after the end handle, from `endMs` to the right edge of the track.
    Box(
        modifier = Modifier
            .offset(x = msToX(endMs))
            .width(maxWidth - msToX(endMs))
            .fillMaxHeight()
            .background(Color.Black.copy(alpha = 0.55f)),
    )

    // Drag steps can come faster than recomposition, so each step builds on the range the last
    // step set; a composition brings the range back in line with the caller's.
    val live = remember { longArrayOf(0L, 0L) }.apply { this[0] = startMs; this[1] = endMs }

    // Start stays between 0 (or 30s before end, if later) and 500ms before end.
    TrimHandle(
        barX = msToX(startMs),
        trackWidth = maxWidth,
        onDrag = { dx ->
            live[0] = (live[0] + waveformTrimmerDxToMs(trackWidthPx, durationMs, dx))
                .coerceIn(maxOf(0L, live[1] - 30_000L), live[1] - 500L)
            onRangeChanged(live[0], live[1])
        },
    )

    // The end handle is clamped to at least 500 ms after the start, at most 30 s after it and at
    // most the duration: with start 5_000 on a 60_000 ms clip, the end stays in 5_500..35_000. The
    // start handle works the same way: with end 40_000, the start stays in 10_000..39_500. The bar
    // is shifted left by its own width so that it sits inside the selection.
    TrimHandle(
        barX = msToX(endMs) - HandleBarWidth,
        trackWidth = maxWidth,
        onDrag = { dx ->
            live[1] = (live[1] + waveformTrimmerDxToMs(trackWidthPx, durationMs, dx))
                .coerceIn(live[0] + 500L, minOf(durationMs, 30_000L + live[0]))
            onRangeChanged(live[0], live[1])
        },
    )
}

/**
 * Draws an invisible wide touch strip and a thin visible bar; only the strip receives drag events.
 */
@Composable
private fun TrimHandle(
    barX: Dp,
    trackWidth: Dp,
    onDrag: (deltaX: Float) -> Unit,
) {
    // `pointerInput(Unit)` never restarts, so the latest `onDrag` is read through this state;
    // without it, drags would keep using the first lambda's clamp values.
    val currentOnDrag = rememberUpdatedState(onDrag)
    // Centres the touch strip on the bar, then keeps it inside the track; with `barX` at 100 dp,
    // the strip starts at 81 dp.
    val hitLeft = (barX - (HandleHitWidth - HandleBarWidth) / 2f)
        .coerceIn(0.dp, (trackWidth - HandleHitWidth).coerceAtLeast(0.dp))

    Box(
        modifier = Modifier
            .offset(x = hitLeft)
            .width(HandleHitWidth)
            .fillMaxHeight()
            .pointerInput(Unit) {
                // Only the horizontal delta in pixels is passed on; the caller turns it into
                // milliseconds.
                detectHorizontalDragGestures { _, dx -> currentOnDrag.value(dx) }
            },
    )

    // Drawn after the touch strip, and positioned at `barX` itself rather than at the strip's
    // clamped offset.
    Box(
        modifier = Modifier
            .offset(x = barX)
            .width(HandleBarWidth)
            .fillMaxHeight()
            .clip(RoundedCornerShape(3.dp))
            .background(accent),
    )
}

/**
 * Whole seconds only, with any remainder dropped: 65_400 ms gives "1:05" and 999 ms gives "0:00".
 */
private fun formatMs(ms: Long): String {
    val s = (ms / 1000).toInt()
    return "${s / 60}:" + (s % 60).toString().padStart(2, '0')
}

// Converts a horizontal drag distance into milliseconds of the clip.
private fun waveformTrimmerDxToMs(
    widthPx: Float,
    durationMs: Long,
    dx: Float,
): Long = (dx / widthPx * durationMs).toLong()
