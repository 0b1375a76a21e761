/*
 * Collects a referral code on the onboarding screen, sends it for redemption and shows the
 * outcome. The composable keeps the typed text in OnboardingState and a local Submission state,
 * and both the Submit button and the keyboard's Go action call submit with the trimmed,
 * upper-cased code. submit moves the state to Submitting, runs the redemption in a coroutine, may
 * write an unlock flag or the code to the app prefs, and then stores a result state that the
 * message area below the field renders.
 */
package com.galveno.pushclock.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.analytics.AnalyticsService
import com.galveno.pushclock.backend.ReferralCodeService
import com.galveno.pushclock.di.AppContainer
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Referral code input with a submit button and a message showing the result
// of the last submission.
@Composable
fun ReferralCodeView(
    state: OnboardingState,
    modifier: Modifier = Modifier,
) {
    val container = rememberContainer()
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Held with remember only, so the last result lives only as long as this composition; submit
    // writes it from its coroutine and the UI reads it on recomposition.
    val submission = remember { mutableStateOf(Submission.Idle) }

    // The code that is sent differs from what is shown: typing " first100 " displays as " FIRST100
    // " but submits "FIRST100".
    val trimmed = state.referralCode.trim().uppercase()
    // Whitespace-only input trims to empty, so the button stays disabled, and it is also disabled
    // while a request is in flight.
    val canSubmit = trimmed.isNotEmpty() && submission.value != Submission.Submitting

    Column(modifier = modifier.fillMaxWidth().animateContentSize(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The stored text is upper-cased on every edit, so the field never holds lowercase
            // letters even if the keyboard ignores the capitalization option.
            BasicTextField(
                value = state.referralCode,
                onValueChange = { raw ->
                    state.referralCode = raw.uppercase()
                    if (submission.value != Submission.Idle && submission.value != Submission.Submitting) {
                        submission.value = Submission.Idle
                    }
                },
                modifier = Modifier.weight(1f).padding(start = Spacing.md),
                singleLine = true,
                textStyle = AppType.body.copy(color = MaterialTheme.colorScheme.onSurface),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { submit(trimmed, focus, scope, submission, container) }),
                decorationBox = { inner ->
                    if (state.referralCode.isEmpty()) {
                        // The placeholder is shown only when the raw text is empty, so a field
                        // holding only spaces shows neither placeholder nor an enabled button.
                        Text(tr("Referral Code"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.body)
                    }
                    inner()
                },
            )
            // The Go key reaches submit without this button's enabled check, so submit repeats the
            // empty and in-flight guards itself.
            Button(
                onClick = { submit(trimmed, focus, scope, submission, container) },
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(
                    disabledContainerColor = MaterialTheme.colorScheme.outline,
                    disabledContentColor = Color.White,
                ),
                shape = CircleShape,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                modifier = Modifier.defaultMinSize(minWidth = 64.dp),
            ) {
                // While a request runs, the spinner replaces the label, and the button is disabled
                // because canSubmit is false.
                if (submission.value == Submission.Submitting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text(tr("Submit"), style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold))
                }
            }
        }
        // Only the four result states show the message; Idle and Submitting hide it with a fade.
        AnimatedVisibility(
            visible = submission.value == Submission.Found || submission.value == Submission.Recorded || submission.value == Submission.NotFound || submission.value == Submission.Error,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The else branch covers Error, the only other state for which the message is visible.
            val (text, color) = when (submission.value) {
                Submission.Found -> tr("Code applied! 🎉") to AppTheme.current.success
                Submission.Recorded -> tr("Code applied. Enjoy the app!") to AppTheme.current.success
                Submission.NotFound -> tr("Code not found") to MaterialTheme.colorScheme.onSurfaceVariant
                else -> tr("Couldn't check that code. Try again.") to MaterialTheme.colorScheme.onSurfaceVariant
            }
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    text = text,
                    color = color,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    style = AppType.subtext,
                )
            }
        }
    }
}

// Redeems the code in the background; free-access codes unlock right away and
// the FIRST100 code is saved to the prefs. Any failure shows the error message.
private fun submit(
    code: String,
    focus: FocusManager,
    scope: CoroutineScope,
    submission: MutableState<Submission>,
    container: AppContainer,
) {
    // Guards repeated taps and Go presses so only one redemption runs at a time.
    if (code.isEmpty() || submission.value == Submission.Submitting) return
    // Clearing focus dismisses the keyboard before the result appears.
    focus.clearFocus()
    // Set before launching, so the button disables and shows the spinner in the next frame, before
    // the request starts.
    submission.value = Submission.Submitting
    scope.launch {
        submission.value = try {
            // With no analytics distinct id, no request is made and a default-constructed
            // RedeemResult is classified below instead.
            val result = AnalyticsService.shared.distinctId?.let { distinctId -> ReferralCodeService.redeem(code, distinctId) }
                ?: ReferralCodeService.RedeemResult()
            // Prefs are written only for found codes: a free-access code sets the unlock flag, and
            // otherwise only "FIRST100" is saved as the code.
            if (result.found) {
                if (result.freeAccess) {
                    container.appPrefs.setReferralUnlocked(true)
                } else if (code == "FIRST100") {
                    container.appPrefs.setReferralCode(code)
                }
            }
            when {
                // Mapping: not found gives NotFound; found with free access, or the code
                // "FIRST100", gives Found; any other found code gives Recorded.
                !result.found -> Submission.NotFound
                result.freeAccess || code == "FIRST100" -> Submission.Found
                else -> Submission.Recorded
            }
        } catch (e: Exception) {
            // Any exception from the redemption call or the prefs writes ends in Error, which also
            // makes the button usable again.
            Submission.Error
        }
    }
}
