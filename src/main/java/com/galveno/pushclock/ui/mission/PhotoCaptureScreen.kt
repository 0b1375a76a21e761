/*
 * Runs a camera photo mission: the composable holds the phase, failure count and retry text in
 * remembered state, draws overlays from the phase, and hands that state to shoot as getter and
 * setter lambdas. shoot moves the phase forward, asks the controller for a bitmap and runs verify
 * in the screen's coroutine scope, while a phase-keyed effect returns RETRY to IDLE. The
 * controller is made only once the permission gate shows its content and is closed when that
 * content leaves composition.
 */
package com.galveno.pushclock.ui.mission

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.R
import com.galveno.pushclock.camera.CameraCard
import com.galveno.pushclock.camera.CameraPermissionGate
import com.galveno.pushclock.camera.CameraPreview
import com.galveno.pushclock.camera.PhotoMissionController
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.components.LottieAnimationBox
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.verification.PhotoVerificationOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Capture screen shared by the photo missions. Behind [CameraPermissionGate], a
 * mission header sits above a [CameraCard] whose live preview carries the banner
 * badge, the scanning animation, the white shutter button and the optional skip
 * button as overlays.
 *
 * Shutter flow: IDLE → CAPTURING → captureBitmap() (null → RETRY with a capture
 * error) → VERIFYING → [verify]: Passed → [onComplete]; Failed → RETRY with
 * [failureMessage] for the new failure count; Error → RETRY with the error's
 * message. RETRY falls back to IDLE after 3.5 seconds.
 */
@Composable
fun PhotoCaptureScreen(
    emoji: String,
    prompt: String,
    verify: suspend (Bitmap) -> PhotoVerificationOutcome,
    failureMessage: (failureCount: Int, modelReason: String) -> String,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
    frontCamera: Boolean = false,
    /**
     * When set, replaces the default [emoji]/[prompt] badge with
     * caller-supplied content at the top of the camera view.
     */
    bannerContent: (@Composable () -> Unit)? = null,
) {
    // Read here because shoot runs outside composition and needs a Context for tr.
    val context = LocalContext.current
    // Tied to this composable, so leaving the screen cancels a verify call still in flight.
    val scope = rememberCoroutineScope()
    CameraPermissionGate(onSkip = onSkip) {
        // Remembered, so recomposition keeps the same controller that the preview was bound to.
        val controller = remember { PhotoMissionController(context) }
        // The Unit key means this never re-runs on recomposition; close happens once, when the
        // gate's content is disposed.
        DisposableEffect(Unit) { onDispose { controller.close() } }
        // Drives the overlays, the scanning animation and whether the shutter accepts taps.
        var phase by remember { mutableStateOf(CapturePhase.IDLE) }
        // Counts capture failures, Failed outcomes and Errors alike; nothing shown resets it, so
        // it keeps growing across retries.
        var failureCount by remember { mutableStateOf(0) }
        // Only drawn during RETRY; it keeps its last text otherwise.
        var retryText by remember { mutableStateOf("") }

        // RETRY overlay auto-clears after 3.5 seconds, returning to IDLE.
        LaunchedEffect(phase) {
            // Keyed on phase, so any phase change cancels a pending delay and every new RETRY gets
            // its own full 3.5 seconds.
            if (phase == CapturePhase.RETRY) {
                delay(3500)
                // Re-reads the live state after the wait; if a tap has moved on to CAPTURING,
                // RETRY is not forced back to IDLE.
                if (phase == CapturePhase.RETRY) phase = CapturePhase.IDLE
            }
        }

        Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            MissionHeader(Modifier.fillMaxWidth(), Color.White)

            // weight(1f) lets the card take all height left below the header.
            CameraCard(modifier = Modifier.weight(1f)) {
                // Preview; frontCamera picks the lens.
                CameraPreview(
                    { lifecycle, preview ->
                        controller.bind(lifecycle, preview, frontCamera)
                    },
                    modifier = Modifier.fillMaxSize(),
                )

                // Hidden while capturing or verifying, so only the progress overlay shows then.
                if (phase == CapturePhase.IDLE || phase == CapturePhase.RETRY) {
                    LottieAnimationBox(
                        R.raw.scanning,
                        modifier = Modifier.align(Alignment.Center).size(360.dp),
                    )
                }

                // Top badge over the viewport: caller-supplied content replaces
                // the default pill below.
                if (bannerContent != null) {
                    // Caller content sits 16dp from the top, against 24dp for the default pill.
                    Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp)) {
                        bannerContent()
                    }
                } else {
                    // Default badge: emoji and text on a dark translucent pill.
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 24.dp)
                            .background(Scrim.onMediaHeavy, CircleShape)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = emoji, fontSize = 26.sp)
                        @Suppress("DEPRECATION")
                        Text(
                            text = prompt,
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = AppType.headline,
                        )
                    }
                }

                // Full overlay while capturing or verifying.
                if (phase == CapturePhase.CAPTURING || phase == CapturePhase.VERIFYING) {
                    // Placed after the badge and animation, so it draws over them and dims the
                    // whole preview.
                    Column(
                        modifier = Modifier.fillMaxSize().background(Scrim.onMedia),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // Spins while the phase is CAPTURING or VERIFYING; with a Passed outcome
                        // the phase stays VERIFYING, so it keeps showing until onComplete leads
                        // elsewhere.
                        CircularProgressIndicator(color = Color.White)
                        @Suppress("DEPRECATION")
                        Text(
                            text = if (phase == CapturePhase.CAPTURING) {
                                tr("Capturing…")
                            } else {
                                tr("Checking…")
                            },
                            modifier = Modifier.padding(top = 16.dp),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = AppType.headline,
                        )
                    }
                }

                // RETRY feedback floats just above the shutter as a translucent pill.
                if (phase == CapturePhase.RETRY) {
                    // The 160dp bottom padding clears the shutter, which ends at 48 + 78 = 126dp
                    // from the bottom.
                    @Suppress("DEPRECATION")
                    Text(
                        text = retryText,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(start = 32.dp, end = 32.dp, bottom = 160.dp)
                            .background(AppTheme.current.danger.copy(alpha = 0.85f), CircleShape)
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        style = AppType.subtext,
                    )
                }

                // Shutter: a big white button, disabled while not IDLE/RETRY,
                // pinned bottom-center over the viewport.
                val shutterEnabled = phase == CapturePhase.IDLE || phase == CapturePhase.RETRY
                // Modifier order makes the look: a 4dp white ring on the 78dp circle, 6dp inset,
                // then a white disc of 78 - 12 = 66dp, leaving a 2dp dark gap inside the ring.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp)
                        .size(78.dp)
                        .border(width = 4.dp, color = Color.White, shape = CircleShape)
                        .padding(6.dp)
                        .background(Color.White, CircleShape)
                        .pressable(
                            enabled = shutterEnabled,
                            onClick = {
                                shoot(
                                    controller = controller,
                                    phase = { phase },
                                    setPhase = { phase = it },
                                    context = context,
                                    scope = scope,
                                    setFailureCount = { failureCount = it },
                                    getFailureCount = { failureCount },
                                    setRetryText = { retryText = it },
                                    verify = verify,
                                    onComplete = onComplete,
                                    failureMessage = failureMessage,
                                )
                            },
                        ),
                )

                // Skip button pinned bottom-start over the viewport.
                if (onSkip != null) {
                    // Same onSkip the permission gate gets, so the mission can be left with or
                    // without camera access.
                    TextButton(
                        onClick = onSkip,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(16.dp)
                            .background(Scrim.onMediaLight, RoundedCornerShape(8.dp)),
                    ) {
                        @Suppress("DEPRECATION")
                        Text(tr("let me off"), color = Color.White.copy(alpha = 0.8f), style = AppType.subtext)
                    }
                }
            }
        }
    }
}

/**
 * A plain function, so it reads and writes Compose state through lambdas; each getter returns the
 * value at call time, not a copy taken at tap time.
 */
private fun shoot(
    controller: PhotoMissionController,
    phase: () -> CapturePhase,
    setPhase: (CapturePhase) -> Unit,
    context: Context,
    scope: CoroutineScope,
    setFailureCount: (Int) -> Unit,
    getFailureCount: () -> Int,
    setRetryText: (String) -> Unit,
    verify: suspend (Bitmap) -> PhotoVerificationOutcome,
    onComplete: () -> Unit,
    failureMessage: (Int, String) -> String,
) {
    // Taps are ignored unless IDLE or RETRY.
    if (phase() != CapturePhase.IDLE && phase() != CapturePhase.RETRY) return
    // Set before capture starts, so the shutter disables and any later tap fails the guard above
    // until RETRY or IDLE.
    setPhase(CapturePhase.CAPTURING)
    controller.captureBitmap { bitmap ->
        if (bitmap == null) {
            // A null bitmap counts as a failure but uses a fixed message instead of
            // failureMessage.
            setFailureCount(getFailureCount() + 1)
            setRetryText(tr(context, "Couldn't capture. Try again."))
            setPhase(CapturePhase.RETRY)
            return@captureBitmap
        }
        // Changes the overlay text from capturing to checking while verify runs.
        setPhase(CapturePhase.VERIFYING)
        scope.launch {
            // The phase stays VERIFYING until an outcome arrives, and the shutter stays disabled
            // that whole time.
            when (val outcome = verify(bitmap)) {
                is PhotoVerificationOutcome.Passed -> onComplete()
                is PhotoVerificationOutcome.Failed -> {
                    // Incremented before the message is built, so the first failure passes 1;
                    // after two earlier failures of any kind it passes 3.
                    setFailureCount(getFailureCount() + 1)
                    // The reason from the outcome goes to failureMessage unchanged, and that
                    // function decides the final text.
                    setRetryText(failureMessage(getFailureCount(), outcome.reason))
                    setPhase(CapturePhase.RETRY)
                }
                is PhotoVerificationOutcome.Error -> {
                    // Errors also count as a failure and show their own message.
                    setFailureCount(getFailureCount() + 1)
                    // Shown as is, without failureMessage, though the count above still rose so
                    // later Failed messages see it.
                    setRetryText(outcome.message)
                    setPhase(CapturePhase.RETRY)
                }
            }
        }
    }
}
