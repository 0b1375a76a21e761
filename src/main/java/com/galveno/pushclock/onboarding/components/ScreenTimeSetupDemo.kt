/*
 * Plays an endless, non-interactive mock of a settings screen that shows the user how to turn on
 * PushClock's service. ScreenTimeSetupDemo holds five boolean flags, and a single coroutine loop
 * steps them on fixed delays. The flags pass down as plain parameters to two mock screens, and
 * Crossfade swaps between those screens based on showDetail. Each screen turns its booleans into
 * animated 0..1 floats for the row highlight, the toggle knob and the tap pulse, so each discrete
 * step shows as a smooth transition. Two numbered text steps under the mock repeat the
 * instructions.
 */
package com.galveno.pushclock.onboarding.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurfaceColor
import kotlinx.coroutines.delay

private val Green: Color
    @Composable get() = AppTheme.current.success

@Composable
fun ScreenTimeSetupDemo() {
    // These flags are written only by the loop below: showDetail picks the screen, rowPressed and
    // toggleOn are the visual results of the taps, and tapOnRow and tapOnToggle show and hide the
    // finger pulse.
    var showDetail by remember { mutableStateOf(false) }
    var rowPressed by remember { mutableStateOf(false) }
    var toggleOn by remember { mutableStateOf(false) }
    var tapOnRow by remember { mutableStateOf(false) }
    var tapOnToggle by remember { mutableStateOf(false) }

    // Endless demo loop: tap the app row, open its page, then flip the toggle.
    LaunchedEffect(Unit) {
        // One cycle lasts 4800 ms in total (900+250+550+900+250+650+1300). The loop stops only
        // when LaunchedEffect cancels its coroutine as this composable leaves composition. The
        // Unit key means the loop is never restarted by recomposition.
        while (true) {
            // Every flag is reset at the start of each pass, so the demo crossfades back to the
            // app list with the row unhighlighted and the toggle off before replaying.
            showDetail = false; rowPressed = false; toggleOn = false
            tapOnRow = false; tapOnToggle = false
            delay(900)
            // The pulse appears 250 ms before the state it causes, so the finger seems to land
            // first and the row reacts afterward. The pulse is cleared before the screen switch.
            tapOnRow = true; delay(250); rowPressed = true; delay(550)
            tapOnRow = false
            showDetail = true; delay(900)
            tapOnToggle = true; delay(250); toggleOn = true; delay(650)
            tapOnToggle = false
            delay(1300)
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Settings-page mock
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.hero)
                    .background(AppTheme.current.elevatedFill),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(20.dp),
                    )
                    // The title and the body below both cross-fade on the same showDetail flag,
                    // with the title taking 300 ms and the body 350 ms. They therefore change
                    // together but do not finish at exactly the same moment.
                    Crossfade(targetState = showDetail, animationSpec = tween(300), label = "header") { detail ->
                        if (!detail) {
                            Text(
                                text = tr("Accessibility Settings"),
                                style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold),
                            )
                        } else {
                            Text(
                                text = tr("PushClock"),
                                style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                }
                HorizontalDivider()

                // A fixed 180 dp height keeps the card the same size while two screens of
                // different content overlap during the crossfade.
                Box(modifier = Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.TopStart) {
                    Crossfade(targetState = showDetail, animationSpec = tween(350), label = "screen") { detail ->
                        if (!detail) {
                            DownloadedAppsScreen(rowPressed, tapOnRow)
                        } else {
                            ServiceDetailScreen(toggleOn, tapOnToggle)
                        }
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = tr("After you tap Continue, in Accessibility settings:"),
                    style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold),
                )
                // The step numbers are literal strings and are not passed through tr; only the
                // instruction text is translated.
                HelperStep("1", tr("Open Downloaded apps and tap PushClock"))
                HelperStep("2", tr("Turn on Use PushClock"))
            }
        }
    }
}

/**
 * Draws a 24 dp green circle holding the step number in white, followed by the instruction. The
 * instruction is weighted to take the remaining width, so long text wraps beside the badge instead
 * of pushing it aside.
 */
@Composable
private fun HelperStep(number: String, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(24.dp).clip(CircleShape).background(Green),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = number, style = AppType.label, color = Color.White)
        }
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = AppType.subtext,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Mock of the app list. rowPressed drives a 200 ms highlight fraction, and showTap controls a tap
 * pulse laid over the right end of the PushClock row.
 */
@Composable
private fun DownloadedAppsScreen(rowPressed: Boolean, showTap: Boolean) {
    val rowHighlight by animateFloatAsState(
        targetValue = if (rowPressed) 1f else 0f, animationSpec = tween(200), label = "rowHi",
    )

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = tr("Downloaded apps"),
            style = AppType.caption,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The Box stacks the pulse overlay on the row. The overlay uses matchParentSize, so it
        // takes the row's size without changing the layout.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .background(lerp(cardSurfaceColor(), Green.copy(alpha = 0.18f), rowHighlight))
                    .padding(horizontal = Spacing.md, vertical = Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(Green),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Alarm, null, tint = Color.White, modifier = Modifier.size(22.dp))
                }
                Text(
                    text = tr("PushClock"),
                    style = AppType.body,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                Icon(Icons.Filled.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp))
            }
            // finger tap, positioned over the row
            Box(modifier = Modifier.matchParentSize().padding(end = 10.dp), contentAlignment = Alignment.CenterEnd) {
                TapPulse(showTap)
            }
        }
    }
}

/**
 * Mock of the service page: a card with the "Use PushClock" label and a MockToggle, with the tap
 * pulse aligned to the card's end so it sits over the toggle.
 */
@Composable
private fun ServiceDetailScreen(on: Boolean, showTap: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .background(cardSurfaceColor())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes MockToggle to the card's right edge, so the end-aligned pulse
                // overlay lands on it.
                Text(text = tr("Use PushClock"), style = AppType.headline, modifier = Modifier.weight(1f))
                MockToggle(on)
            }
            // finger tap, positioned over the toggle
            Box(modifier = Modifier.matchParentSize().padding(end = Spacing.md), contentAlignment = Alignment.CenterEnd) {
                TapPulse(showTap)
            }
        }
    }
}

/**
 * Draws a 50×30 dp pill whose colour and knob position follow a 280 ms animated fraction t. The
 * track colour blends from 40%-alpha outline to green as t goes from 0 to 1.
 */
@Composable
private fun MockToggle(on: Boolean) {
    val t by animateFloatAsState(
        targetValue = if (on) 1f else 0f, animationSpec = tween(280), label = "toggle",
    )
    Box(
        modifier = Modifier
            .width(50.dp)
            .height(30.dp)
            .clip(CircleShape)
            .background(lerp(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), Green, t)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The knob offset is 3 + 20t dp: 3 dp when off and 23 dp when on. Since 23 + 24 = 47, a 3
        // dp gap is left at the right edge of the 50 dp track, matching the (30 − 24) / 2 = 3 dp
        // vertical gap from CenterStart.
        Box(
            modifier = Modifier
                .offset(x = (3 + 20 * t).dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

/**
 * Fades a two-ring green pulse in and out over 220 ms. Because the early return checks the
 * animated value a and not visible, the fade-out still plays after visible turns false. Nothing is
 * drawn only once a reaches 0. Scale runs from 0.7 to 1.0 and both alphas scale with a; for
 * example, at a = 0.5 the scale is 0.85, the outer ring alpha is 0.11 and the inner dot alpha is
 * 0.275.
 */
@Composable
private fun TapPulse(visible: Boolean) {
    val a by animateFloatAsState(
        targetValue = if (visible) 1f else 0f, animationSpec = tween(220), label = "tapA",
    )
    if (a <= 0f) return
    Box(
        modifier = Modifier
            .scale(0.7f + 0.3f * a)
            .size(40.dp)
            .clip(CircleShape)
            .background(Green.copy(alpha = 0.22f * a)),
        contentAlignment = Alignment.Center,
    ) {
        Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(Green.copy(alpha = 0.55f * a)))
    }
}
