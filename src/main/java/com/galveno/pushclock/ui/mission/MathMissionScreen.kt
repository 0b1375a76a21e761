/*
 * Runs an alarm-dismissal mission of five arithmetic problems whose operand sizes depend on a
 * difficulty string. The problems are generated once, and the user types digits into a single
 * field and submits. A correct answer sets `advancing`, and an effect keyed on it waits and then
 * either moves to the next problem or calls `onComplete`. A wrong answer bumps `wrongTick`, and a
 * second effect keyed on that plays a shake, then clears the input. The two effects and `submit`
 * share the index, input, feedback and flag state, and `submit` is ignored while a correct answer
 * is still advancing.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.dismissKeyboardOnScroll
import com.galveno.pushclock.ui.dismissKeyboardOnTap
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.brandMental
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Number of problems per mission; it sizes the problem list, ends the mission once reached, and is
 * the denominator of the progress bar.
 */
private const val MATH_TARGET = 5

/**
 * `Random.nextInt(from, until)` excludes `until`, so passing `last + 1` makes the draw inclusive;
 * for example `10..99` becomes `nextInt(10, 100)`. The range must not be empty, or `nextInt`
 * throws.
 */
private fun IntRange.randomInRange(): Int = Random.nextInt(first, last + 1)

/**
 * Picks addition, subtraction or multiplication with equal chance. Only "medium" and "hard" are
 * matched, so any other difficulty string gets the easy operand ranges.
 */
private fun randomProblem(difficulty: String): MathProblem {
    return when (Random.nextInt(3)) {
        0 -> {
            val range = when (difficulty) {
                "medium" -> 10..99
                "hard" -> 100..999
                else -> 1..12
            }
            // Both operands are drawn independently from the same range; for example, "hard" sums
            // range from 200 to 1998.
            MathProblem(range.randomInRange(), range.randomInRange(), MathOp.ADD)
        }
        1 -> {
            val (a, b) = when (difficulty) {
                "medium" -> {
                    val x = (10..99).randomInRange()
                    // Drawing `y` from `10..x` keeps `y <= x`, so the difference is never
                    // negative; `x = 10` forces `y = 10` and an answer of 0.
                    val y = (10..x).randomInRange()
                    x to y
                }
                "hard" -> {
                    val x = (100..999).randomInRange()
                    // Same rule as the medium case: `y` is capped by `x`, so results run from 0 to
                    // 899.
                    val y = (100..x).randomInRange()
                    x to y
                }
                else -> {
                    val x = (5..20).randomInRange()
                    // Since `x >= 5`, the range `1..minOf(9, x)` is never empty. For example, `x =
                    // 5` allows `y` up to 5, so easy differences span 0 to 19.
                    val y = (1..minOf(9, x)).randomInRange()
                    x to y
                }
            }
            MathProblem(a, b, MathOp.SUBTRACT)
        }
        else -> {
            // Each difficulty gives one range per operand. Medium products span 36 to 441, hard
            // products 169 to 9801, and easy products 4 to 81.
            val (a, b) = when (difficulty) {
                "medium" -> 12..49 to 3..9
                "hard" -> 13..99 to 13..99
                else -> 2..9 to 2..9
            }
            MathProblem(a.randomInRange(), b.randomInRange(), MathOp.MULTIPLY)
        }
    }
}

/**
 * `onSkip` is optional; when it is null, no skip button is drawn.
 */
@Composable
fun MathMissionScreen(
    difficulty: String,
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    // Keyed on `difficulty`, so recompositions keep the same five problems, and a new set is drawn
    // only if the difficulty argument changes.
    val problems = remember(difficulty) { List(MATH_TARGET) { randomProblem(difficulty) } }

    val successColor = AppTheme.current.success
    val dangerColor = AppTheme.current.danger
    val onBg = MaterialTheme.colorScheme.onBackground
    // Secondary text colour: the background's content colour at 60% opacity.
    val mutedColor = onBg.copy(alpha = 0.6f)

    // Position in `problems`, from 0 to `MATH_TARGET - 1`. Only the advancing effect increments
    // it.
    var index by remember { mutableIntStateOf(0) }
    // Holds only digits, because `onValueChange` filters out every other character.
    var input by remember { mutableStateOf("") }
    var feedback by remember { mutableStateOf(MathFeedback.NONE) }
    // True from a correct submit until the advance effect finishes. It blocks `submit` and
    // disables the button. After the last problem it is never reset, so input stays locked once
    // `onComplete` runs.
    var advancing by remember { mutableStateOf(false) }

    // Incremented on each wrong submit so the shake animation re-runs.
    var wrongTick by remember { mutableIntStateOf(0) }
    // Shake progress from 0 to 1, read by the field's offset lambda to compute a sideways
    // displacement.
    val shake = remember { Animatable(0f) }

    val haptics = LocalHapticFeedback.current
    val focusRequester = remember { FocusRequester() }

    // Re-read on every recomposition, so it follows `index` as soon as that changes.
    val current = problems[index]

    // Brief pause after a correct answer, then advance.
    // If that was the last problem, complete the mission instead.
    LaunchedEffect(advancing) {
        // The effect also launches on first composition and when `advancing` resets to false, so
        // this guard skips those runs.
        if (advancing) {
            delay(350)
            // For example, at index 4 with a target of 5, `4 + 1 >= 5`, so the mission completes
            // instead of incrementing past the last problem.
            if (index + 1 >= MATH_TARGET) {
                onComplete()
            } else {
                index += 1
                input = ""
                feedback = MathFeedback.NONE
                // Clearing the flag re-enables submission. The effect restarts on the new key but
                // does nothing, because of the guard above.
                advancing = false
            }
        }
    }

    // After the shake settles, clear the wrong input and reset feedback.
    LaunchedEffect(wrongTick) {
        // Skips the initial run with `wrongTick` at 0. Another wrong submit during the shake
        // cancels this coroutine and restarts it, and `snapTo(0f)` restarts the animation from
        // rest.
        if (wrongTick > 0) {
            shake.snapTo(0f)
            shake.animateTo(1f, tween(350))
            delay(200)
            // If a correct answer was submitted during the 350 ms shake and 200 ms pause, this
            // leaves that input and the CORRECT feedback in place rather than wiping them.
            if (!advancing) {
                input = ""
                feedback = MathFeedback.NONE
            }
        }
    }

    // Re-focus the answer field whenever a new problem is shown.
    LaunchedEffect(index) {
        // Also runs on first composition, which focuses the field for the first problem.
        focusRequester.requestFocus()
    }

    fun submit() {
        if (advancing) return
        // Blank input or a digit string too long for `Int` parses to null and counts as wrong. The
        // Done key can reach this with empty input even though the button is disabled.
        val parsed = input.trim().toIntOrNull()
        if (parsed != null && parsed == current.answer) {
            // The same long-press haptic is used for both correct and wrong answers; only the
            // visual feedback differs.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            feedback = MathFeedback.CORRECT
            // Setting this flag launches the delayed advance in the `LaunchedEffect(advancing)`
            // block.
            advancing = true
        } else {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            feedback = MathFeedback.WRONG
            // Changing the key restarts the shake effect, even if a previous shake is still
            // running.
            wrongTick += 1
        }
    }

    // Progress counts finished problems: index 0 gives 0.0 and index 4 gives 0.8. The bar never
    // fills completely, because the last correct answer calls `onComplete` instead of incrementing
    // `index`.
    val fraction = index.toFloat() / MATH_TARGET

    // Solid theme background behind the mission.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .dismissKeyboardOnTap(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // Fixed top: header + progress bar; only the problem area below scrolls.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                MissionHeader(color = onBg)

                // Progress bar.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        tr("MATH PROBLEMS"),
                        style = AppType.label,
                        color = mutedColor,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp,
                    )
                    // With `index` capped at 4, the label peaks at "5 of 5"; `coerceAtMost` keeps
                    // it from exceeding the target.
                    Text(
                        "${(index + 1).coerceAtMost(MATH_TARGET)} of $MATH_TARGET",
                        style = AppType.caption,
                        color = mutedColor,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Track at 15% opacity; the inner box fills `fraction` of its width in the brand
                // colour.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(onBg.copy(alpha = 0.15f)),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(brandMental),
                    )
                }
                }

                // Top-aligned problem area, separated from the progress bar by
                // a 32dp gap. weight(...) + verticalScroll lets the answer
                // field + Submit scroll into view above the keyboard when
                // content exceeds the available height. Scrolling dismisses
                // the keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .dismissKeyboardOnScroll()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(28.dp),
                ) {
                    Spacer(modifier = Modifier.height(32.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            tr("Solve to silence the alarm"),
                            style = AppType.subtext,
                            color = onBg.copy(alpha = 0.7f),
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            current.prompt,
                            style = AppType.stat(size = 64.sp, weight = FontWeight.Bold),
                            color = onBg,
                            textAlign = TextAlign.Center,
                            // Single line so the equation stays intact.
                            maxLines = 1,
                        )
                    }

                    // Maps each feedback state to a border colour, a label and a label colour.
                    // NONE uses a faint border, an empty label and a transparent colour.
                    val borderColor = when (feedback) {
                        MathFeedback.CORRECT -> successColor
                        MathFeedback.WRONG -> dangerColor
                        MathFeedback.NONE -> onBg.copy(alpha = 0.15f)
                    }
                    val feedbackLabel = when (feedback) {
                        MathFeedback.CORRECT -> tr("Correct")
                        MathFeedback.WRONG -> tr("Try again")
                        MathFeedback.NONE -> ""
                    }
                    val feedbackColor = when (feedback) {
                        MathFeedback.CORRECT -> successColor
                        MathFeedback.WRONG -> dangerColor
                        MathFeedback.NONE -> Color.Transparent
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Rounded numeric field with a soft fill; the border
                        // shows the feedback state and a wrong answer shakes
                        // it sideways.
                        BasicTextField(
                            value = input,
                            onValueChange = { new ->
                                input = new.filter { it.isDigit() }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .offset {
                                    // `sin(v * 3 * 2π) * 8` gives three full swings of ±8 pixels
                                    // across the animation, starting and ending at 0; at `v =
                                    // 1/12` the offset peaks at 8. Reading `shake.value` inside
                                    // the offset lambda applies the motion at placement time.
                                    IntOffset((sin(shake.value * 3f * 2f * PI).toFloat() * 8f).roundToInt(), 0)
                                }
                                .focusRequester(focusRequester),
                            textStyle = AppType.stat(size = 44.sp, weight = FontWeight.Bold)
                                .copy(color = onBg, textAlign = TextAlign.Center),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = { submit() },
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(brandMental),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(AppShapes.card)
                                        .background(onBg.copy(alpha = 0.10f))
                                        .border(2.dp, borderColor, AppShapes.card)
                                        .padding(horizontal = 18.dp, vertical = Spacing.md),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The decoration box must call the inner field so the editable
                                    // text is drawn inside the styled frame.
                                    innerTextField()
                                }
                            },
                        )

                        // The fixed 18 dp height reserves the label's space even when it is empty,
                        // so the Submit button does not jump when feedback appears.
                        Text(
                            feedbackLabel,
                            style = AppType.subtext,
                            color = feedbackColor,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.height(18.dp),
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // Enabled only with some input and no pending advance, so the button cannot
                    // submit blank input or submit twice during the 350 ms pause.
                    ThreeDButton(
                        text = tr("Submit"),
                        onClick = { submit() },
                        modifier = Modifier.padding(bottom = 24.dp),
                        variant = ThreeDButtonVariant.Tint(brandMental),
                        enabled = input.isNotEmpty() && !advancing,
                    )
                }
            }

        // Placed after the column in the outer Box, so it is drawn on top of the content and
        // pinned to the bottom centre.
        if (onSkip != null) {
            // Optional skip, anchored to the bottom.
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp)
                    .background(Scrim.onMediaLight, RoundedCornerShape(8.dp)),
            ) { Text(tr("Skip"), color = Color.White) }
        }
    }
}
