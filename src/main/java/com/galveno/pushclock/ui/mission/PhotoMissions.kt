/*
 * Four mission screens each configure PhotoCaptureScreen with an emoji, a translated prompt, a
 * verifier that hands the captured Bitmap to a PhotoVerifiers check, and a failure-message builder
 * that takes an attempt count and a detail string. The verifier and message lambdas are wrapped in
 * remember so the same instances survive recomposition. onComplete and onSkip pass through
 * unchanged, and onSkip defaults to null.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.verification.PhotoVerificationOutcome
import com.galveno.pushclock.verification.PhotoVerifiers

@Composable
fun MadeBedMissionScreen(onComplete: () -> Unit, onSkip: (() -> Unit)? = null) {
    // The failure lambda runs outside composition, so it captures the context here and translates
    // through tr(context, ...); remember(context) rebuilds the lambda if the context changes.
    val context = LocalContext.current
    PhotoCaptureScreen(
        emoji = "🛏️",
        prompt = tr("Make your bed, then take a picture"),
        verify = remember<suspend (Bitmap) -> PhotoVerificationOutcome> { { bmp -> PhotoVerifiers.madeBed(bmp) } },
        failureMessage = remember(context) {
            { attempts: Int, detail: String ->
                // After several failed attempts, append a more specific hint.
                val hint = if (attempts >= 5) " ${tr(context, "Smooth out the blanket and arrange the pillows.")}" else ""
                // A blank detail selects the generic message; otherwise the detail goes into the
                // shared template. Either way the hint is appended from attempt 5 on, so attempts
                // 4 adds nothing and attempts 5 adds " Smooth out the blanket and arrange the
                // pillows."
                if (detail.isBlank()) {
                    tr(context, "That bed looks a bit messy. Tidy it up and try again.") + hint
                } else {
                    tr(context, "Try again... %@.").format(detail) + hint
                }
            }
        },
        onComplete = onComplete,
        onSkip = onSkip
    )
}

@Composable
fun TouchGrassMissionScreen(onComplete: () -> Unit, onSkip: (() -> Unit)? = null) {
    val context = LocalContext.current
    PhotoCaptureScreen(
        emoji = "🌿",
        prompt = tr("Go outside. Put your hand on grass and snap a photo."),
        verify = remember<suspend (Bitmap) -> PhotoVerificationOutcome> { { bmp -> PhotoVerifiers.touchGrass(bmp) } },
        failureMessage = remember(context) {
            { attempts: Int, detail: String ->
                // After several failed attempts, append a more specific hint.
                val hint = if (attempts >= 5) " ${tr(context, "Make sure your hand is clearly resting on real grass.")}" else ""
                // Same choice as the bed screen: a blank detail gives the grass message, and the
                // hint joins from attempt 5.
                if (detail.isBlank()) {
                    tr(context, "We can't tell you're touching grass. Try again.") + hint
                } else {
                    tr(context, "Try again... %@.").format(detail) + hint
                }
            }
        },
        onComplete = onComplete,
        onSkip = onSkip
    )
}

@Composable
fun SkyPhotoMissionScreen(onComplete: () -> Unit, onSkip: (() -> Unit)? = null) {
    val context = LocalContext.current
    PhotoCaptureScreen(
        emoji = "☁️",
        prompt = tr("Point your camera at the sky and snap a photo."),
        verify = remember<suspend (Bitmap) -> PhotoVerificationOutcome> { { bmp -> PhotoVerifiers.skyPhoto(bmp) } },
        failureMessage = remember(context) {
            { attempts: Int, detail: String ->
                // After several failed attempts, append a more specific hint.
                val hint = if (attempts >= 5) " ${tr(context, "Aim the camera upward at open sky.")}" else ""
                if (detail.isBlank()) {
                    tr(context, "We don't see the sky. Try again.") + hint
                } else {
                    tr(context, "Try again... %@.").format(detail) + hint
                }
            }
        },
        onComplete = onComplete,
        onSkip = onSkip
    )
}

@Composable
fun SnapThisMissionScreen(prompt: String, onComplete: () -> Unit, onSkip: (() -> Unit)? = null) {
    val context = LocalContext.current
    // The verifier gets the untranslated fallback; the user sees the translated one.
    val target = prompt.ifBlank { "the thing you set" }
    val subject = prompt.ifBlank { tr("the thing you set") }
    PhotoCaptureScreen(
        emoji = "📸",
        prompt = tr("Photograph: %s").format(subject),
        verify = remember<suspend (Bitmap) -> PhotoVerificationOutcome>(target) { { bmp -> PhotoVerifiers.customPhoto(bmp, target) } },
        failureMessage = remember(context, subject) {
            { _: Int, detail: String ->
                if (detail.isBlank()) {
                    tr(context, "That doesn't look like %s. Try again.").format(subject)
                } else {
                    tr(context, "Try again... %@.").format(detail)
                }
            }
        },
        onComplete = onComplete,
        onSkip = onSkip
    )
}
