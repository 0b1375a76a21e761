package com.galveno.pushclock.ui.sounds

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.audio.AudioRecorderController
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.rememberPermissionRequest
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.pressable
import java.io.File

// Recording screen: starts and stops the recorder, tracks its state and lays out
// the record button, timer and hints.
@Composable
private fun RecordScreen(
    onRecorded: (file: File, durationMs: Long, amplitudes: List<Float>) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one controller across recompositions, so the state flows and the release
    // below all refer to the same recorder.
    val controller = remember { AudioRecorderController(context) }
    val isRecording by controller.isRecording.collectAsStateWithLifecycle()
    val elapsedMs by controller.elapsedMs.collectAsStateWithLifecycle()
    val amplitudes by controller.amplitudes.collectAsStateWithLifecycle()

    val micPerm = AppPermission.MICROPHONE
    val request = rememberPermissionRequest(micPerm)

    // Release the recorder when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { controller.release() } }

    // Auto-stop at 30s.
    if (isRecording && elapsedMs >= 30_000L) {
        // The duration passed on is the elapsedMs that tripped the check, so it is at least 30000.
        // If stop() returns null, no recording is reported.
        controller.stop()?.let { onRecorded(it, elapsedMs, amplitudes) }
    }

    // When recording, the inner shape shrinks from 80dp to 36dp and turns into a rounded square
    // inside the 96dp ring.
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
            // The recorder is released here, before onCancel runs, rather than left to the dispose
            // effect alone.
            TextButton(onClick = {
                controller.release()
                onCancel()
            }) { Text("Cancel", color = Color.White) }
            Spacer(Modifier.weight(1f))
        }

        // This spacer and the last one have equal weight, so the timer, hint and button sit
        // vertically centred below the Cancel row.
        Spacer(Modifier.weight(1f))

        Text(
            text = formatMs(elapsedMs),
            color = Color.White,
            style = AppType.stat(56.sp, FontWeight.Bold),
        )
        Text(
            text = if (isRecording) "Recording… tap to stop" else "Tap to start recording",
            color = Color.White.copy(alpha = 0.6f),
            style = AppType.subtext,
            modifier = Modifier.padding(top = 8.dp),
        )

        Spacer(Modifier.height(48.dp))

        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .border(4.dp, getRecordRed().copy(alpha = 0.3f), CircleShape)
                .pressable {
                    when {
                        // Without the microphone grant, a tap only asks for it. Recording starts
                        // on a later tap once the grant is held.
                        !request.isGranted -> request.launch()
                        // elapsedMs and amplitudes are the values from this composition. A null
                        // from stop() reports nothing.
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
                    .background(getRecordRed()),
            )
        }

        // This hint stays visible until the microphone permission is granted.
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
