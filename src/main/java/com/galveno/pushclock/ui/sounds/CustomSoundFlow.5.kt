/*
 * Supports a screen for trimming and saving a custom sound, with small getters and setters over
 * Compose state that the actions and labels share. preview starts or stops playback of the chosen
 * range of a file through a caller-supplied MediaPlayer, and a coroutine pauses it once the range
 * has run. onSaveClick sets the saving flag, then runs saveTrim in the given scope. The remaining
 * helpers handle the title, the trim range and the dialog flag, or render button labels from the
 * same state.
 */
package com.galveno.pushclock.ui.sounds

import android.media.MediaPlayer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import com.galveno.pushclock.data.CustomSoundStore
import com.galveno.pushclock.i18n.tr
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun getTitle(state: MutableState<String>): String = state.value

private fun getStartMs(state: MutableLongState): Long = state.longValue

private fun getEndMs(state: MutableLongState): Long = state.longValue

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTrimming(state: MutableState<Boolean>): Boolean = state.value

private fun setTrimming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPreviewing(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Holds the auto-stop timer of the latest preview; because it is file-level, every call to preview
 * shares one timer.
 */
private var previewStopJob: Job? = null

// Toggles playback of the selected range; playback stops itself once the range has elapsed.
private fun preview(
    scope: CoroutineScope,
    previewing: MutableState<Boolean>,
    player: MediaPlayer,
    file: File,
    startMs: MutableLongState,
    endMs: MutableLongState
) {
    // A call while playing acts as a stop: it pauses without resetting the player, and returns
    // before touching the pending timer.
    if (isPreviewing(previewing)) {
        runCatching { player.pause() }
        setPreviewing(previewing, false)
        return
    }
    // Any exception from reset, prepare, seek or start is swallowed, so the previewing flag is set
    // only if every step succeeds.
    runCatching {
        player.reset()
        player.setDataSource(file.absolutePath)
        player.prepare()
        player.seekTo(getStartMs(startMs).toInt())
        player.start()
        setPreviewing(previewing, true)
    }
    // Cancelling first keeps an earlier timer from pausing this new playback too soon.
    previewStopJob?.cancel()
    previewStopJob = scope.launch {
        // The wait is the range length, read once at launch: start 1500 and end 4000 give 2500 ms,
        // and an end before start is clamped to 0.
        delay((getEndMs(endMs) - getStartMs(startMs)).coerceAtLeast(0L))
        runCatching {
            if (player.isPlaying) {
                player.pause()
            }
        }
        setPreviewing(previewing, false)
    }
}

private fun onSaveClick(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    store: CustomSoundStore,
    file: File,
    onSaved: (File) -> Unit,
    title: MutableState<String>,
    startMs: MutableLongState,
    endMs: MutableLongState,
    error: MutableState<String?>
) {
    // The flag is set before the coroutine starts, so the label reads "Saving…" even before
    // saveTrim runs.
    setSaving(saving, true)
    scope.launch {
        saveTrim(store, file, onSaved, title, startMs, endMs, saving, error)
    }
}

@Composable
fun saveLabel(state: MutableState<Boolean>) {
    Text(
        text = tr(if (isSaving(state)) "Saving…" else "Save"),
        color = accent,
        fontWeight = FontWeight.Bold
    )
}

internal fun onTitleChange(state: MutableState<String>, title: String) {
    // A title is cut to its first 40 characters, so a 50-character paste keeps only 40.
    setTitle(state, title.take(40))
}

internal fun clearFocusOnDone(manager: FocusManager, keyboardScope: KeyboardActionScope) {
    manager.clearFocus()
}

private fun onTrimChange(startMs: MutableLongState, endMs: MutableLongState, start: Long, end: Long) {
    // Both ends are written as given, with no check here that start is before end.
    setStartMs(startMs, start)
    setEndMs(endMs, end)
}

@Composable
private fun previewLabel(state: MutableState<Boolean>) {
    Text(if (isPreviewing(state)) "Stop Preview" else "Play Selection")
}

private fun dismissTrimming(state: MutableState<Boolean>) {
    setTrimming(state, false)
}

@Composable
private fun trimmingConfirmButton(state: MutableState<Boolean>) {
    // remember keeps one lambda across recompositions, capturing the state passed on the first
    // composition.
    TextButton(onClick = remember { { setTrimming(state, false) } }) {
        Text(tr("OK"))
    }
}
