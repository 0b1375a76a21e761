/*
 * Shows a bottom sheet where the user picks the background art for the Next Alarm widget and
 * learns how to place that widget on the home screen. WidgetBackgroundPickerSheet reads the saved
 * option from WidgetBackgroundStore once and lays the options out as a two-column grid of SkyCell
 * tiles. Tapping a different tile updates local state, writes the choice to the store and asks
 * WidgetUpdater to refresh the widget. Below the grid, PlacementCard either offers a launcher pin
 * request or, when pinning is unsupported or refused, lists numbered manual steps drawn with
 * NumberedStep.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.widget.WidgetBackgroundOption
import com.galveno.pushclock.widget.WidgetBackgroundStore
import com.galveno.pushclock.widget.WidgetUpdater

/** Steps for adding the widget by hand from the launcher's widget tray. */
private val PlacementSteps = listOf(
    "Touch and hold an empty area of your home screen",
    "Tap Widgets",
    "Find PushClock in the list",
    "Touch and hold Next Alarm, then drag it where you want it",
)

/**
 * Shared by the clip and by both border variants in SkyCell, so the image corners and the outline
 * follow the same 22dp curve.
 */
private val TileShape = RoundedCornerShape(22.dp)

/** Skies plus the placement guide. `WidgetBackgroundStore` owns the choice; a change
 *  re-renders from the recorded state and updates the placed widget via `WidgetUpdater`. */
@Composable
fun WidgetBackgroundPickerSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val performHaptic = rememberHapticPerformer()

    // Seeded from the store only on first composition; afterwards the sheet trusts this state and
    // does not re-read the store while it stays composed.
    val selected = remember { mutableStateOf(WidgetBackgroundStore.read(context)) }

    // skipPartiallyExpanded opens the sheet fully at once rather than stopping at a half-height
    // state.
    ModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // verticalScroll keeps the grid and the placement card reachable on short screens, and
        // navigationBarsPadding keeps the last content above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = Spacing.screenMargin)
                .padding(bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.xl),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                Text(tr("Widget Background"), style = AppType.title)
                Text(
                    tr("Choose the sky behind your Next Alarm widget."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = AppType.body,
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(Spacing.lg)) {
                // chunked(2) splits the entries into rows of two; with five options the rows hold
                // 2, 2 and 1, and because each cell takes weight(1f), a lone cell in the last row
                // spans the full row width.
                for (row in WidgetBackgroundOption.entries.chunked(2)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { option ->
                            SkyCell(
                                option = option,
                                isSelected = option == selected.value,
                                onSelect = {
                                    if (option != selected.value) {
                                        performHaptic(Haptics.tap)
                                        // Local state changes first so the borders and badge move
                                        // at once; the choice is then persisted, and only after
                                        // that is the widget refresh requested.
                                        selected.value = option
                                        WidgetBackgroundStore.write(context, option)
                                        WidgetUpdater.refreshNextAlarm(context)
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }

            PlacementCard()
        }
    }
}

/**
 * Draws one option as a square art tile with its caption beneath, marking the selected one with a
 * thick primary border, a filled corner dot and a bolder, higher-contrast label.
 */
@Composable
private fun SkyCell(
    option: WidgetBackgroundOption,
    isSelected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once so the selected border and the corner dot use the same primary colour.
    val primary = MaterialTheme.colorScheme.primary

    Column(
        modifier = modifier.pressable(onClick = onSelect),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(TileShape)
                .then(
                    if (isSelected) {
                        Modifier.border(3.dp, primary, TileShape)
                    } else {
                        Modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant, TileShape)
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop scales the art to cover the whole square, trimming the edges if the drawable
            // has a different shape.
            Image(
                painter = painterResource(option.art),
                contentDescription = tr(option.displayName),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The indicator is an empty circular Surface filled with primary, pinned to the
            // top-right corner inside a small inset.
            if (isSelected) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(Spacing.sm)
                        .size(24.dp),
                    shape = CircleShape,
                    color = primary,
                ) {}
            }
        }

        Text(
            text = tr(option.displayName),
            color = if (isSelected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            style = AppType.caption,
        )
    }
}

/**
 * Explains how to put the widget on the home screen, showing either a one-tap pin button or the
 * manual tray steps depending on canPin.
 */
@Composable
private fun PlacementCard() {
    val context = LocalContext.current
    val performHaptic = rememberHapticPerformer()

    // Held in remember{} so it is not re-queried on every recomposition.
    val pinSupported = remember { WidgetUpdater.isPinSupported(context) }
    // Set when a pin request is refused; the card then falls back to the manual steps.
    val pinFailed = remember { mutableStateOf(false) }
    // Pinning is offered only while the launcher reports support and no request has failed yet;
    // one refusal switches the card to the manual path until it leaves composition.
    val canPin = pinSupported && !pinFailed.value

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface(AppShapes.card)
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(tr("Add it to your home screen"), style = AppType.headline)
            Text(
                if (!canPin) {
                    tr(
                        "Your launcher does not let PushClock place the widget for you, so add it from the widget tray.",
                    )
                } else {
                    tr("PushClock can hand the widget to your launcher. You choose where it lands.")
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.subtext,
            )
        }

        if (!canPin) {
            // Manual path: walk through the widget tray steps.
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                // forEachIndexed is zero-based, so index + 1 numbers the four steps 1 to 4.
                PlacementSteps.forEachIndexed { index, step ->
                    NumberedStep(index + 1, tr(step))
                }
            }
        } else {
            // Ask the launcher to pin the widget; fall back to the steps if it refuses.
            Button(
                onClick = {
                    performHaptic(Haptics.action)
                    if (!WidgetUpdater.requestPinNextAlarm(context)) pinFailed.value = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(tr("Add to home screen"))
            }
        }
    }
}

/**
 * Draws one instruction row: a small tinted circle holding the step number, followed by the step
 * text.
 */
@Composable
private fun NumberedStep(number: Int, text: String) {
    val primary = MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            modifier = Modifier.size(26.dp),
            shape = CircleShape,
            color = primary.copy(alpha = 0.15f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(number.toString(), color = primary, style = AppType.stat(15.sp))
            }
        }
        // The 2dp top padding nudges the text down so its first line sits closer to the vertical
        // centre of the 26dp number circle.
        Text(text, modifier = Modifier.padding(top = 2.dp), style = AppType.body)
    }
}
