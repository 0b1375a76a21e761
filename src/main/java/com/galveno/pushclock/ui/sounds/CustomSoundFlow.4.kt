/*
 * Recording control for the custom sound flow: one function stops an AudioRecorderController and
 * then signals the caller, and the other turns a single record tap into a permission request, a
 * stop or a start. Neither function changes the recording flag or the clip bounds. They only read
 * them through State, so the caller owns and updates that state.
 */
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
 * Calls onStopped right after stop() returns. Whatever stop() returns is dropped, so callers of
 * this path get no recorded file.
 */
internal fun stopRecording(controller: AudioRecorderController, onStopped: () -> Unit) {
    controller.stop()
    onStopped()
}

/**
 * The permission check comes first, so a tap without permission only requests it and never starts
 * or stops the recorder. The next tap after a grant then acts on the current recording value.
 */
internal fun onRecordClick(handle: PermissionRequestHandle, controller: AudioRecorderController, recording: State<Boolean>, onRecorded: (File, Long, Long) -> Unit, clipStartMs: State<Long>, clipEndMs: State<Long>) {
    if (!handle.isGranted()) {
        handle.request()
    } else if (recording.value) {
        // Stop
        val f = controller.stop()
        // A null result from stop() skips onRecorded. The clip bounds are read at stop time, so
        // edits made during recording are the ones passed on.
        if (f != null) onRecorded(f, clipStartMs.value, clipEndMs.value)
    } else {
        // This is reached only when permission is granted and recording reads false.
        controller.start()
    }
}
