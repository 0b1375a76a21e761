/*
 * Runs the object-hunt mission in two phases that share two remembered states. First a spinner
 * shows the allowed objects, and its start callback stores the picked object and sets a reveal
 * flag. Once that flag is set, the composable switches to photo capture. Capture checks each
 * bitmap against the picked object's display name and builds retry messages from the attempt count
 * and the reason.
 */
package com.galveno.pushclock.ui.mission

import android.graphics.Bitmap
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.DismissObject
import com.galveno.pushclock.verification.PhotoVerificationOutcome
import com.galveno.pushclock.verification.PhotoVerifiers

/**
 * Object Hunt: a spinner picks the target object from the user-chosen
 * objects, then the user goes to find that exact object and snaps a photo.
 */
@Composable
fun ObjectHuntMissionScreen(
    methodId: String,
    selectedObjectIds: List<String>?,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null
) {
    // Hunt targets are restricted to the object categories this method allows.
    // If the user's own selection ends up with no usable entries at all, fall
    // back to the full catalog rather than ever presenting an empty wheel.
    val allowedObjects = remember(methodId, selectedObjectIds) {
        val allowedIds = DismissMethods.allowedObjectCategories(methodId)
        // The user's selection and this method's allowed categories are combined here, so the
        // result can be empty when none of the picks fit.
        val hunts = DismissObject.objects(selectedObjectIds, allowedIds)
        // ifEmpty keeps the list non-empty as long as the catalog is, and random() below depends
        // on that because it throws on an empty list.
        hunts.ifEmpty { DismissObject.catalog }
    }

    // Unkeyed, so it survives recomposition and resets only when this screen leaves composition.
    var revealed by remember { mutableStateOf(false) }
    // Rolled once and never re-rolled if allowedObjects changes; onStart overwrites it before
    // revealed becomes true.
    val finalTarget = remember { mutableStateOf(allowedObjects.random()) }

    if (revealed) {
        // The remember calls below are keyed on target, so the verify and message lambdas are
        // rebuilt whenever it changes.
        val target = finalTarget.value
        PhotoCaptureScreen(
            emoji = target.emoji,
            prompt = tr("Find: %s").format(tr(target.displayName)),
            verify = remember<suspend (Bitmap) -> PhotoVerificationOutcome>(target) {
                { bitmap -> PhotoVerifiers.objectHunt(bitmap, target.displayName) }
            },
            failureMessage = remember(target) {
                { attempts: Int, reason: String ->
                    val attemptSuffix = if (attempts >= 5) " Try a different angle or get closer." else ""
                    // Example: attempts = 5 with a blank reason gives the emoji message plus the
                    // angle hint, while attempts = 4 gives no hint; a blank reason uses the raw
                    // displayName.
                    if (reason.isBlank()) {
                        "Hmm, doesn't look like a ${target.emoji} ${target.displayName}. Try again.$attemptSuffix"
                    } else {
                        "Try again... $reason.$attemptSuffix"
                    }
                }
            },
            onComplete = onComplete,
            onSkip = onSkip
        )
        // Returning here keeps the spinner from being composed in the same pass.
        return
    }

    val onBackground = MaterialTheme.colorScheme.onBackground

    // The two unnamed lambdas at the end are positional: the first draws the translated name, and
    // the second draws the emoji.
    MissionSpinner(
        items = allowedObjects,
        helperLabel = tr("YOUR TARGET"),
        startButtonLabel = tr("Find it  →"),
        onStart = remember {
            { picked: DismissObject ->
                finalTarget.value = picked
                // The target is stored before the flag flips, so the recomposition that shows
                // capture reads the picked object.
                revealed = true
            }
        },
        onSkip = onSkip,
        cardWidth = 220.dp,
        cardHeight = 220.dp,
        { target ->
            Text(
                text = tr(target.displayName),
                color = onBackground,
                fontSize = 36.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
        },
        { target ->
            Text(
                text = target.emoji,
                fontSize = 64.sp
            )
        }
    )
}
