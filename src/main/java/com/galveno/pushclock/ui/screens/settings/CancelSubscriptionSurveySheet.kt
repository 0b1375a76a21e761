/*
 * Presents a cancellation survey inside SheetScaffold, with reason chips, an optional feedback box
 * and a submit button. Three remembered values drive it: the chosen reason, the feedback text and
 * a submitting flag. Submit stays disabled until a reason is picked. Pressing it sends the
 * reason's rawValue and the trimmed feedback through CancellationSurveyService in a coroutine,
 * shows a spinner meanwhile, and calls onFinished after the call returns or throws. onDismiss is
 * only passed on to SheetScaffold.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.backend.CancellationSurveyService
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Radius
import com.galveno.pushclock.ui.theme.Spacing

import kotlinx.coroutines.launch

/**
 * Maps each reason to its translated chip text; the when has no else branch, so a new CancelReason
 * entry will not compile until it gets a label here.
 */
@Composable
private fun label(reason: CancelReason): String = when (reason) {
    CancelReason.TOO_EXPENSIVE -> tr("Too expensive")
    CancelReason.ALARM_DIDNT_WORK -> tr("Alarm didn't work")
    CancelReason.MISSIONS_TOO_HARD -> tr("Missions too hard")
    CancelReason.STILL_GO_BACK_TO_SLEEP -> tr("Still go back to sleep")
    CancelReason.DONT_NEED_IT -> tr("Don't need it")
    CancelReason.PHONE_NOT_COMPATIBLE -> tr("Phone not compatible")
    CancelReason.OTHER -> tr("Other")
}

/**
 * Collects a cancellation reason and optional free-text feedback, submits them,
 * then invokes [onFinished] (also when the submission fails).
 */
@Composable
fun CancelSubscriptionSurveySheet(onDismiss: () -> Unit, onFinished: () -> Unit) {
    // This scope follows the composable's lifetime, so if the sheet leaves composition mid-submit
    // the coroutine is cancelled and onFinished is never reached.
    val scope = rememberCoroutineScope()

    // Null means no reason is chosen yet, which keeps Submit disabled.
    var selected by remember { mutableStateOf<CancelReason?>(null) }
    var feedback by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    SheetScaffold(onDismiss = onDismiss) {
        Text(
            tr("Why are you canceling?"),
            style = AppType.heading,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // Chips appear in the enum's declaration order, wrapping onto new rows and centred
        // horizontally with 8 dp gaps.
        val reasons = CancelReason.entries
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (reason in reasons) {
                val isSelected = selected == reason
                // Tapping the chosen chip clears the selection and tapping another replaces it, so
                // at most one reason is selected at a time.
                FilterChip(
                    selected = isSelected,
                    onClick = { selected = if (selected == reason) null else reason },
                    label = { Text(label(reason)) },
                    shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                )
            }
        }

        Text(
            tr("Anything we could add to make it worth the price?"),
            style = AppType.subtext,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
        // Input past 500 characters is cut off; pasting 600 characters keeps only the first 500.
        OutlinedTextField(
            value = feedback,
            onValueChange = { feedback = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(tr("Tell us more")) },
            minLines = 3,
            shape = AppShapes.nested(Radius.card, Spacing.xs),
        )
        Text(
            tr("Optional, but it really helps."),
            style = AppType.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The click handler re-checks both conditions because a second tap can arrive before
        // recomposition applies the disabled state, and setting isSubmitting before launching
        // stops a second submission.
        val enabled = selected != null && !isSubmitting
        Button(
            onClick = {
                val reason = selected ?: return@Button
                if (isSubmitting) return@Button
                isSubmitting = true
                scope.launch {
                    // Any exception from the submission is swallowed, so a failed request ends the
                    // flow the same way a successful one does.
                    runCatching {
                        CancellationSurveyService.submit(reason.rawValue, feedback.trim())
                    }
                    isSubmitting = false
                    onFinished()
                }
            },
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                disabledContainerColor = MaterialTheme.colorScheme.outlineVariant,
            ),
        ) {
            // The spinner replaces the label while submitting, and the fixed 50 dp height keeps
            // the button from changing size.
            if (isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(tr("Submit"), style = AppType.headline)
            }
        }

        // Leaves a small gap below the button at the end of the sheet.
        Box(Modifier.size(4.dp))
    }
}
