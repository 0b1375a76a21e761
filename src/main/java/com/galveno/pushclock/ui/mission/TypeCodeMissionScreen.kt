/*
 * Shows a code that the user must retype to finish an alarm mission, and checks the field on every
 * keystroke. Each edit stores the text in input and runs check. A match calls onComplete once; a
 * mismatch at six normalized characters sets wrong and bumps wrongTick. wrongTick keys a
 * LaunchedEffect that plays a horizontal shake from the shared Animatable and then clears the
 * field, while wrong turns the border red and shows the error line. completed is set before
 * onComplete, so later edits and pending resets do nothing after success.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.WakeUpCode
import com.galveno.pushclock.ui.dismissKeyboardOnScroll
import com.galveno.pushclock.ui.dismissKeyboardOnTap
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim
import com.galveno.pushclock.ui.theme.Spacing
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The code string is both the text shown to the user and the value passed to WakeUpCode for
 * matching. A null onSkip removes the Skip button entirely.
 */
@Composable
fun TypeCodeMissionScreen(
    code: String,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    val danger = AppTheme.current.danger
    val onBg = MaterialTheme.colorScheme.onBackground
    val mutedText = onBg.copy(alpha = 0.6f)
    // Holds the raw text as typed. It is what the field displays, and only check passes it to
    // WakeUpCode.
    var input by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    var completed by remember { mutableStateOf(false) }
    // A counter rather than the wrong flag keys the effect below. Each mismatch then restarts the
    // shake, even when wrong is already true and would not change.
    var wrongTick by remember { mutableIntStateOf(0) }
    // Runs from 0 to 1 per shake. The text field's offset turns this progress into a pixel
    // displacement.
    val shake = remember { Animatable(0f) }
    val haptic = LocalHapticFeedback.current
    val focusRequester = remember { FocusRequester() }

    // Because the key is wrongTick, each increment cancels any run still in progress and starts
    // again from snapTo(0f).
    LaunchedEffect(wrongTick) {
        // Skips the first composition, where the tick is still 0 and nothing has been typed wrong.
        if (wrongTick <= 0) return@LaunchedEffect
        shake.snapTo(0f)
        shake.animateTo(1f, tween(350))
        // The field is emptied about 550 ms after the mismatch (a 350 ms shake plus a 200 ms
        // pause), so the wrong entry and red border stay visible briefly.
        delay(200)
        // If a match completed the mission during the wait, the typed text is left in place.
        if (!completed) {
            input = ""
            wrong = false
        }
    }
    // Gives the field focus once the screen first appears, so typing can start without a tap.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Completes on a match; a full-length mismatch flags the input and triggers the shake.
    fun check(value: String) {
        // After success, any further value changes are ignored, which keeps onComplete from firing
        // twice.
        if (completed) return
        when {
            WakeUpCode.matches(value, code) -> {
                // Set before onComplete runs, so this guard and the reset in the effect see the
                // finished state even if the callback triggers recomposition.
                completed = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onComplete()
            }
            // With five normalized characters and no match, the else branch only clears wrong. At
            // six, a mismatch flags the input. Every further keystroke at six or more that still
            // doesn't match bumps the tick again and restarts both the shake and the reset delay.
            WakeUpCode.normalize(value).length >= 6 -> {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                wrong = true
                wrongTick++
            }
            else -> wrong = false
        }
    }

    // Computed during composition from the wrong state, so the decorationBox border switches to
    // the danger color whenever wrong changes.
    val borderColor = if (wrong) danger else onBg.copy(alpha = 0.15f)
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .dismissKeyboardOnTap(),
    ) {
        Column(
            Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // Header
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MissionHeader(
                    color = onBg,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = tr("WAKE-UP CHECK"),
                        color = mutedText,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp,
                        style = AppType.label,
                    )
                }
            }

            // Body
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .dismissKeyboardOnScroll()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                Spacer(Modifier.height(32.dp))
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        tr("Type this code to silence the alarm"),
                        color = onBg.copy(alpha = 0.7f),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        style = AppType.subtext,
                    )
                    // Shows code exactly as passed in, not normalized. The user types against this
                    // text.
                    Text(
                        code,
                        color = onBg,
                        fontSize = 44.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 6.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // onValueChange stores the text before calling check. Every keystroke is
                    // therefore displayed, including an entry that the shake effect will clear.
                    BasicTextField(
                        value = input,
                        onValueChange = {
                            input = it
                            check(it)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset {
                                // Completes three sine cycles over the shake with an 8 px
                                // amplitude. At progress 1/12 the field is 8 px right, at 0.25 it
                                // is 8 px left, and at 1.0 sin(6π) returns it to 0.
                                IntOffset(
                                    x = (sin(shake.value * 3f * 2f * Math.PI).toFloat() * 8f).roundToInt(),
                                    y = 0,
                                )
                            }
                            .focusRequester(focusRequester),
                        textStyle = AppType.body.copy(
                            color = onBg,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 4.sp,
                            textAlign = TextAlign.Center,
                        ),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { }),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(AppShapes.card)
                                    .background(onBg.copy(alpha = 0.1f))
                                    .border(2.dp, borderColor, AppShapes.card)
                                    .padding(horizontal = 18.dp, vertical = Spacing.md),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The typed text is centered inside a card-shaped box whose 2 dp
                                // border uses borderColor.
                                innerTextField()
                            }
                        },
                    )
                    // When the input is not wrong, the message is drawn transparent instead of
                    // removed. Its 18 dp row stays in the layout, so the field above doesn't move
                    // when the message appears.
                    Text(
                        tr("Doesn't match, try again"),
                        color = if (wrong) danger else Color.Transparent,
                        fontWeight = FontWeight.SemiBold,
                        style = AppType.subtext,
                        modifier = Modifier.height(18.dp),
                    )
                }
            }
        }
        // Placed in the outer Box after the Column, so it draws on top of the content. It is
        // anchored to the bottom center, over the Column's 24 dp bottom padding.
        if (onSkip != null) {
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp)
                    .background(Scrim.onMediaLight, RoundedCornerShape(8.dp)),
            ) {
                Text(tr("Skip"))
            }
        }
    }
}
