package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Meme
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Radius
import com.galveno.pushclock.ui.theme.Scrim
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.verification.PhotoVerificationOutcome
import com.galveno.pushclock.verification.PhotoVerifiers

/**
 * Alarm mission: show a random meme, ask the user to recreate it, and let
 * PhotoVerifiers compare the captured photo against the meme image. The
 * capture runs through PhotoCaptureScreen with skipping enabled.
 */
@Composable
fun MemeMissionScreen(
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    // Read here because composition locals can't be read inside remember's lambda; the context is
    // then captured for the one-time decode below.
    val context = LocalContext.current
    // Pick once per mount and decode the bitmap once, so the verifier's target
    // stays stable across recompositions and the image isn't re-decoded.
    val meme = remember { Meme.random() }
    // Decoded from the same resource the Image below paints, so the user copies exactly the
    // picture the photo is checked against.
    val memeBitmap = remember { BitmapFactory.decodeResource(context.resources, meme.res) }
    // Resolved on every recomposition; the formatter below is keyed on this text, so a changed
    // translation rebuilds it.
    val mismatchMessage = tr("That doesn't look like the meme. Try again.")
    // Keyed on a bitmap that is itself remembered once, so PhotoCaptureScreen receives one
    // verifier instance for the whole mission.
    val verifier = remember<suspend (Bitmap) -> PhotoVerificationOutcome>(memeBitmap) {
        { photo -> PhotoVerifiers.meme(photo, memeBitmap) }
    }

    // Turn a failure reason into user-facing text; a blank reason falls back
    // to the generic meme mismatch message.
    val reasonFormatter: (Int, String) -> String = remember(mismatchMessage) {
        { _, reason ->
            if (reason.isBlank()) mismatchMessage
            else "Try again... $reason."
        }
    }

    // The trailing content is the meme overlay drawn by the capture
    // screen.
    PhotoCaptureScreen(
        emoji = "🎭",
        prompt = tr("Recreate this meme"),
        verify = verifier,
        failureMessage = reasonFormatter,
        onComplete = onComplete,
        onSkip = onSkip,
    ) {
        // Overlay 모드 — 무조건 반투명 어둠 위라 다크 테마 색상을 hardcode 한다.
        Column(
            modifier = Modifier
                .clip(AppShapes.card)
                .background(Scrim.onMediaHeavy)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = tr("🎭 Recreate this meme"),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = AppType.subtext,
            )
            // Fit under a 150dp height cap keeps the meme's aspect ratio, so a tall image shrinks
            // to 150dp high. With no content description, accessibility services skip it and the
            // heading above carries the instruction.
            Image(
                painter = painterResource(meme.res),
                contentDescription = null,
                modifier = Modifier
                    .heightIn(max = 150.dp)
                    .clip(
                        // Nested shape derived from the card radius so the image
                        // corners stay concentric with the surrounding card.
                        AppShapes.nested(parentRadius = Radius.card, inset = Spacing.xs)
                    ),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
