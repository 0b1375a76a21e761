/*
 * Shows a slot-machine style picker that chooses one item at random, then animates a vertical reel
 * of shuffled copies so that it comes to rest on that item. The chosen item is fixed before the
 * reel is built, and the reel is built to end on it, so the animation only reveals a result that
 * is already decided. A LaunchedEffect keyed on spinKey resets the reel, scrolls it with an
 * ease-out curve while ticking haptics, and then sets locked. Setting locked enables the start
 * button, the limited re-roll button and the optional lockedContent. A re-roll picks a new item
 * and bumps spinKey, which rebuilds the reel and runs the effect again.
 */
package com.galveno.pushclock.ui.mission

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Slot-machine spinner for mission selection. Caps re-rolls at 3.
 *
 * Generic over content so the same component can drive different missions.
 */
private const val MAX_REROLLS = 3
/**
 * Together with the 24-row minimum in the reel loop, this sets the reel length. A pool of 3 needs
 * 8 shuffles to reach 24 rows, making 25 with the target. A pool of 10 stops after 6 shuffles,
 * making 61.
 */
private const val SPIN_CYCLES = 6 // spins through the whole pool at least this many times before landing
/**
 * Drives both the scroll animation and the spacing of the ten haptic ticks, which are 250 ms
 * apart.
 */
private const val SPIN_DURATION_MS = 2500
/**
 * Each reel row and the visible window share this height, so an offset that is a whole multiple of
 * it shows exactly one row.
 */
private val ROW_HEIGHT = 120.dp

@Composable
fun <T> MissionSpinner(
    items: List<T>,
    helperLabel: String,
    startButtonLabel: String,
    onStart: (T) -> Unit,
    onSkip: (() -> Unit)?,
    cardWidth: Dp = 320.dp,
    cardHeight: Dp = 130.dp,
    lockedContent: (@Composable (T) -> Unit)? = null,
    reelItem: @Composable (T) -> Unit,
) {
    // The host View, used here only to perform haptic feedback.
    val ctx = LocalView.current
    var rerolls by remember { mutableIntStateOf(0) }
    // Changing this value rebuilds the reel and restarts the spin effect. The initial 0 makes the
    // first spin run on the first composition.
    var spinKey by remember { mutableIntStateOf(0) }
    // Stays false while the reel moves. It gates both buttons, the helper label's alpha and
    // lockedContent.
    var locked by remember { mutableStateOf(false) }
    // The remember has no key, so the pick survives recomposition and only the re-roll handler
    // replaces it. items.random() throws on an empty list, so items must be non-empty.
    var selected by remember { mutableStateOf(items.random()) }

    // Holds the reel offset in dp as a plain float. Negative values move the column upward.
    val scrollY = remember { Animatable(0f) }
    val fg = MaterialTheme.colorScheme.onBackground
    val bg = MaterialTheme.colorScheme.background

    // Pseudo-randomized list for the spin, ending precisely on the selected item
    val reel = remember(spinKey) {
        val list = ArrayList<T>()
        // Keep shuffling the pool until there are enough cycles and rows to scroll past
        var cycle = 0
        while (cycle < SPIN_CYCLES || list.size < 24) {
            list.addAll(items.shuffled())
            cycle++
        }
        // Add the target at the very end
        list.add(selected)
        // This block runs only when spinKey changes, so it captures selected at that moment. The
        // re-roll handler assigns selected before bumping spinKey, which keeps the last row equal
        // to the current pick.
        list
    }

    // When spinKey changes, the effect running for the old key is cancelled, together with its
    // child spinJob, before the new one starts.
    LaunchedEffect(spinKey) {
        locked = false
        // Jumps back to the first row so that each re-roll spins the full new reel from the top.
        scrollY.snapTo(0f)
        // Mimic a slot machine: vertical scroll with ease-out
        val rowPx = ROW_HEIGHT.value
        // Run the scroll animation concurrently
        val spinJob = launch {
            // The target offset puts the last row, which is the selected item, in the window. For
            // example, 25 rows give -(24 × 120) = -2880 dp. The curve is a strong ease-out, so
            // most of that distance passes early.
            scrollY.animateTo(
                targetValue = -(reel.size - 1) * rowPx,
                animationSpec = tween(
                    durationMillis = SPIN_DURATION_MS,
                    easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f),
                ),
            )
        }
        // Tick haptics during the spin
        repeat(10) {
            // The ticks are evenly spaced in time even though the reel slows down. Together they
            // cover the same 2500 ms as the animation.
            ctx.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            delay(SPIN_DURATION_MS.toLong() / 10)
        }
        // Waiting here keeps the buttons disabled until the reel has fully stopped on the target.
        spinJob.join()
        ctx.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        locked = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
    ) {
        MissionHeader(color = fg)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The label becomes more opaque once the result is locked.
                Text(
                    text = helperLabel,
                    style = AppType.subtext,
                    color = fg.copy(alpha = if (locked) 0.6f else 0.4f),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                )

                // Spinner card
                Box(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .width(cardWidth)
                        .height(cardHeight)
                        .clip(CircleShape)
                        .background(fg.copy(alpha = 0.08f))
                        .border(1.dp, fg.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Reel: scroller
                    Box(
                        modifier = Modifier
                            .height(ROW_HEIGHT)
                            .fillMaxWidth()
                            .clipToBounds(),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // The unbounded wrapContentHeight lets the column measure every row even
                        // though it is far taller than the 120 dp window. The parent's
                        // clipToBounds hides all rows except the one under the offset.
                        Column(
                            modifier = Modifier
                                .offset(y = scrollY.value.dp)
                                .wrapContentHeight(align = Alignment.Top, unbounded = true),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Every reel entry is composed as its own fixed-height row, so the row
                            // count matches reel.size and the offset arithmetic stays correct.
                            reel.forEach { item ->
                                Box(
                                    modifier = Modifier
                                        .height(ROW_HEIGHT)
                                        .fillMaxWidth()
                                        .padding(horizontal = 20.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    reelItem(item)
                                }
                            }
                        }
                    }
                }

                // Mission-specific extras shown below the card after lock
                if (lockedContent != null) {
                    // The padded Box is present whenever lockedContent is supplied, but it is
                    // filled only after the reel locks.
                    Box(modifier = Modifier.padding(top = 20.dp), contentAlignment = Alignment.TopStart) {
                        if (locked) lockedContent(selected)
                    }
                }
            }

            // Action buttons
            Button(
                onClick = {
                    ctx.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    onStart(selected)
                },
                enabled = locked,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                shape = AppShapes.card,
                colors = ButtonDefaults.buttonColors(
                    containerColor = fg,
                    contentColor = bg,
                ),
                contentPadding = PaddingValues(vertical = 18.dp),
            ) {
                Text(text = startButtonLabel, style = AppType.body.copy(fontWeight = FontWeight.Bold))
            }

            // Re-roll order matters: selected must change before spinKey so that the rebuilt reel
            // ends on the new pick.
            OutlinedButton(
                onClick = {
                    ctx.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    rerolls += 1
                    selected = items.random()
                    spinKey += 1
                },
                enabled = locked && rerolls < MAX_REROLLS,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                shape = AppShapes.card,
                contentPadding = PaddingValues(vertical = 18.dp),
            ) {
                // Counts down from 3. After the third re-roll it reads "0 left" and the button
                // stays disabled.
                Text(
                    text = "↻ Re-roll · ${MAX_REROLLS - rerolls} left",
                    style = AppType.body.copy(fontWeight = FontWeight.Bold),
                    color = fg,
                )
            }

            // The skip action appears only when the caller passes a non-null onSkip, and it does
            // not depend on the locked state.
            if (onSkip != null) {
                TextButton(onClick = onSkip, modifier = Modifier.padding(top = 8.dp)) {
                    Text("Skip (dev)", color = fg.copy(alpha = 0.7f))
                }
            }
        }
    }
}
