package com.galveno.pushclock.ui.sounds

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.galveno.pushclock.audio.AudioImporter
import com.galveno.pushclock.audio.ImportResult
import com.galveno.pushclock.audio.WaveformExtractor
import java.io.File
import kotlinx.coroutines.withTimeoutOrNull

/** Imports the picked file and advances to trimming on success. */
private suspend fun importSound(
    context: Context,
    uri: Uri,
    temp: MutableState<File?>,
    phase: MutableState<Phase>,
    importError: MutableState<Boolean>,
) {
    // A missing display name falls back to "Custom Sound" for the trim stage.
    val name = AudioImporter.displayName(context, uri)
    when (val result = AudioImporter.normalize(context, uri)) {
        is ImportResult.Success -> {
            // Delete the previous import's file before replacing it, so repeated imports don't
            // leave orphaned temp files.
            temp.value?.delete()
            temp.value = result.file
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
            // On failure the earlier temp file stays in place and the user returns to choosing.
            importError.value = true
            phase.value = Phase.Choose
        }
    }
}
