/*
 * Runs a repeat-the-pattern memory challenge: four colored tiles flash a random sequence, and the
 * user taps it back in order. Three LaunchedEffects drive the rounds: the one keyed on roundTick
 * plays the sequence and then opens input, the one keyed on feedback starts the next round after a
 * result, and the one keyed on wrongTick shakes the grid. handleTap alone sets feedback, and it
 * always moves phase back to WATCHING, so taps are ignored until playback ends. A correct repeat
 * of a MEMORY_TARGET-long sequence calls onComplete instead of starting another round.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Scrim
import com.galveno.pushclock.ui.theme.brandMental

import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

private val MEMORY_TILES = listOf(
    Color(0xFF4DB075),
    Color(0xFFE65C57),
    Color(0xFF4D8CD9),
    Color(0xFFF2BF40),
)

/**
 * Must equal the size of MEMORY_TILES, because Random.nextInt(MEMORY_TILE_COUNT) yields an index
 * into that list (0 to 3).
 */
private const val MEMORY_TILE_COUNT = 4
/**
 * Sequence length the user must repeat correctly to finish; each correct shorter round adds one
 * tile.
 */
private const val MEMORY_TARGET = 5

/**
 * @param onSkip when non-null, renders a skip button at the bottom.
 */
@Composable
fun MemoryMissionScreen(
    onComplete: () -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    val haptics = LocalHapticFeedback.current
    val scheme = MaterialTheme.colorScheme
    val onSurface = scheme.onBackground
    val onSurfaceMuted = onSurface.copy(alpha = 0.6f)

    // The sequence starts with a single random tile and survives recomposition; it only grows, and
    // a wrong tap replays it unchanged.
    val sequence = remember { mutableStateListOf(Random.nextInt(MEMORY_TILE_COUNT)) }
    var inputIndex by remember { mutableIntStateOf(0) }
    var phase by remember { mutableStateOf(MemoryPhase.WATCHING) }
    var flashingTile by remember { mutableStateOf<Int?>(null) }
    var feedback by remember { mutableStateOf(MemoryFeedback.NONE) }
    // Incremented at the start of each playback and by every handled tap; a playback whose saved
    // token no longer matches stops flashing and does not open input.
    var playbackToken by remember { mutableIntStateOf(0) }
    // Counters used purely as effect keys: bumping wrongTick restarts the shake, and bumping
    // roundTick restarts playback.
    var wrongTick by remember { mutableIntStateOf(0) }
    var roundTick by remember { mutableIntStateOf(0) }
    val shake = remember { Animatable(0f) }

    // Capped so the "x of 5" label never reads past the target, e.g. a sequence of 3 shows "3 of
    // 5".
    val progress = sequence.size.coerceAtMost(MEMORY_TARGET)

    // Shows the sequence to memorize, then hands input to the user.
    LaunchedEffect(roundTick) {
        // Each round starts from a clean slate; resetting feedback to NONE here also restarts the
        // feedback effect with its no-op branch.
        inputIndex = 0
        feedback = MemoryFeedback.NONE
        flashingTile = null
        val token = ++playbackToken
        phase = MemoryPhase.WATCHING
        delay(500)
        for (tile in sequence) {
            // Checked before every flash so a newer token stops this loop between tiles; each tile
            // costs 450 ms lit plus 220 ms dark, so a 3-tile sequence plays in about 2.5 s after
            // the initial 500 ms.
            if (token != playbackToken) return@LaunchedEffect
            flashingTile = tile
            delay(450)
            flashingTile = null
            delay(220)
        }
        if (token != playbackToken) return@LaunchedEffect
        delay(150)
        phase = MemoryPhase.REPEATING
    }

    // Shake on a wrong tap.
    LaunchedEffect(wrongTick) {
        // Skips the first composition, where wrongTick is still 0, so the grid does not shake on
        // entry.
        if (wrongTick > 0) {
            // Restarting from 0 lets repeated wrong taps replay the full shake even if the
            // previous one is mid-animation.
            shake.snapTo(0f)
            shake.animateTo(1f, animationSpec = tween(durationMillis = 350))
        }
    }

    // Wrong → repeat same sequence; correct full round → extend sequence.
    LaunchedEffect(feedback) {
        when (feedback) {
            // After 500 ms of showing "Nice", one new random tile is appended and playback
            // restarts with the longer sequence.
            MemoryFeedback.CORRECT -> {
                delay(500)
                sequence.add(Random.nextInt(MEMORY_TILE_COUNT))
                roundTick++
            }
            MemoryFeedback.WRONG -> {
                // Leaves "Try again" and the shake visible for 800 ms, then replays the same
                // sequence from its first tile.
                delay(800)
                roundTick++
            }
            MemoryFeedback.NONE -> { /* no-op */ }
        }
    }

    fun handleTap(tile: Int) {
        if (phase != MemoryPhase.REPEATING) return
        // inputIndex stays below sequence.size here, because reaching the size switches phase away
        // from REPEATING before another tap can arrive.
        if (tile != sequence[inputIndex]) {
            phase = MemoryPhase.WATCHING
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            feedback = MemoryFeedback.WRONG
            wrongTick++
            ++playbackToken // stop any in-flight playback of the old sequence
            return
        }
        // After this step inputIndex counts correct taps, so it equals sequence.size exactly when
        // the whole sequence has been repeated.
        inputIndex++
        if (inputIndex >= sequence.size) {
            // Completion needs the full target length repeated, e.g. five correct taps against a
            // 5-tile sequence; a 4-tile round instead sets CORRECT and grows to five.
            if (sequence.size >= MEMORY_TARGET) {
                phase = MemoryPhase.WATCHING
                ++playbackToken
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onComplete()
            } else {
                phase = MemoryPhase.WATCHING
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                feedback = MemoryFeedback.CORRECT
                ++playbackToken // stop any in-flight playback
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(scheme.background)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 24.dp, end = 24.dp, top = 0.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MissionHeader(color = onSurface)

            // Kind chip + step indicator + progress bar.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = tr("MEMORY"),
                        color = onSurfaceMuted,
                        style = AppType.label,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.4.sp,
                    )
                    Text(
                        text = "$progress of $MEMORY_TARGET",
                        color = onSurfaceMuted,
                        style = AppType.caption,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(onSurface.copy(alpha = 0.15f)),
                ) {
                    // Fill fraction is (size - 1) / MEMORY_TARGET clamped to 0..1: a 1-tile
                    // sequence shows 0, a 3-tile one 0.4 and a 5-tile one 0.8.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(
                                (sequence.size - 1).toFloat().div(MEMORY_TARGET).coerceIn(0f, 1f),
                            )
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(brandMental),
                    )
                }
            }

            // Paired with the equal-weight spacer below, this centers the prompt and grid
            // vertically in the space left under the header.
            Spacer(Modifier.weight(1f))

            // Prompt + feedback; the feedback slot is fixed-height so the
            // grid doesn't jump when its text changes.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // WATCHING covers both playback and the pauses after a tap result, so the prompt
                // only changes to "Repeat" once input is accepted.
                Text(
                    text = if (phase == MemoryPhase.WATCHING) tr("Watch the pattern")
                    else tr("Repeat the pattern"),
                    color = onSurface,
                    style = AppType.heading,
                )
                Text(
                    text = when (feedback) {
                        MemoryFeedback.CORRECT -> tr("Nice")
                        MemoryFeedback.WRONG -> tr("Try again")
                        MemoryFeedback.NONE -> ""
                    },
                    color = when (feedback) {
                        MemoryFeedback.CORRECT -> AppTheme.current.success
                        MemoryFeedback.WRONG -> AppTheme.current.danger
                        MemoryFeedback.NONE -> Color.Transparent
                    },
                    style = AppType.subtext,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.height(18.dp),
                )
            }

            // Fixed 2x2 palette — positions never shuffle.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset {
                        // shake.value runs 0 to 1 over 350 ms, and multiplying by 3 × 2π gives
                        // three full sine swings of up to 8 px; at value 1/12 the offset is +8 px,
                        // and at 1 it returns to 0.
                        IntOffset(
                            x = (sin(shake.value * 3f * 2 * Math.PI).toFloat() * 8f).roundToInt(),
                            y = 0,
                        )
                    },
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Tile indices are fixed per grid cell: 0 and 1 on the top row, 2 and 3 below,
                // matching the MEMORY_TILES order.
                listOf(listOf(0, 1), listOf(2, 3)).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { tileIndex ->
                            MemoryTile(
                                tile = tileIndex,
                                active = flashingTile == tileIndex,
                                onTap = ::handleTap,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.weight(1f))
        }

        // Drawn after the column inside the Box, so the skip button overlays the bottom center of
        // the screen instead of taking layout space.
        if (onSkip != null) {
            TextButton(
                onClick = onSkip,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(24.dp)
                    .background(Scrim.onMediaLight, RoundedCornerShape(8.dp)),
            ) { Text(tr("Skip"), color = Color.White) }
        }
    }
}

/**
 * Draws one square tile that is dimmed at 40% alpha while idle and, while active, shown at full
 * color, scaled to 1.04 over 120 ms and given a 3 dp onBackground border; tile must be 0 to 3 to
 * index MEMORY_TILES, and taps report it without a ripple or other indication.
 */
@Composable
private fun MemoryTile(
    tile: Int,
    active: Boolean,
    onTap: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val baseColor = MEMORY_TILES[tile]
    val scale by animateFloatAsState(
        targetValue = if (active) 1.04f else 1f,
        animationSpec = tween(durationMillis = 120),
        label = "memTileScale",
    )
    val bg = if (active) baseColor else baseColor.copy(alpha = 0.4f)
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .scale(scale)
            .clip(AppShapes.card)
            .background(bg)
            .border(
                width = 3.dp,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = if (active) 0.85f else 0f),
                shape = AppShapes.card,
            )
            .clickable(interactionSource = null, indication = null) { onTap(tile) },
    )
}
