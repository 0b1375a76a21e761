/*
 * Builds a modal bottom sheet where the user ticks which random-pool candidate missions stay
 * eligible, then returns the ticked ids. A Compose state map keyed by candidate id holds the
 * selection, seeded from the current pool. The header count, select-all toggle, card grid and Save
 * button all read that map, while card clicks and the toggle write to it, so each change
 * recomposes them together. Candidates are grouped by category and laid out two per row through
 * the private items helper and MissionPoolCard. Edits leave the sheet only through Save;
 * dismissing it calls onDismiss without them.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethod
import com.galveno.pushclock.models.DismissMethodCategory
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.components.MissionIcon
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.cardSurfaceColor
import com.galveno.pushclock.ui.theme.getThemedAccent
import com.galveno.pushclock.ui.theme.getThemedColor
import com.galveno.pushclock.ui.theme.pressable

/** Multi-select sheet that flags which missions the random mission can roll.
 *
 *  Shows the random-pool candidates as 2-column cards grouped by category, with a select-all
 *  toggle and a pinned Save button.
 *
 *  The ids of the selected candidates are delivered via [onDone].
 */
@Composable
fun RandomPoolSelectionSheet(
    selected: List<String>?,
    onDone: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val performHaptic = rememberHapticPerformer()
    // The candidate list decides which ids appear, their display order and the order of the ids
    // passed to onDone.
    val candidates = DismissMethods.randomPoolCandidates
    // Seed the selection map from the current pool.
    val seedIds = remember(selected) {
        DismissMethods.randomPool(selected).map { it.id }.toSet()
    }
    // Remembered without keys, so the map is filled from seedIds only on first composition and
    // then holds the user's edits for as long as the sheet stays composed.
    val map = remember {
        mutableStateMapOf<String, Boolean>().apply {
            candidates.forEach { put(it.id, it.id in seedIds) }
        }
    }
    // Derived on every recomposition from the state map, so reading it here makes the toggle label
    // follow each card tap; with no candidates, all() returns true.
    val allSelected = candidates.all { map[it.id] == true }
    // Counts only candidate ids that are marked true; for example, 3 ticked out of 7 gives 3,
    // which feeds both the header text and the Save button's enabled state.
    val selectedCount = candidates.count { map[it.id] == true }
    val grouped = remember(candidates) { candidates.groupBy { it.category } }
    // One accent taken from the random mission tints the toggle text, the selected cards and the
    // Save button, so the sheet reads as part of that mission.
    val randomColor = getThemedAccent(DismissMethods.byId("random"))
    // Skipping the partial state makes the sheet open straight to full height instead of stopping
    // half way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(tr("Random Pool"), style = AppType.heading)
            Text(
                tr("Pick the missions the surprise roll can land on. Each alarm draws a fresh one."),
                style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp),
            )

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The weight lets the count take the free space, which pushes the toggle button to
                // the row's end.
                Text(
                    text = stringResource(R.string.mm_count_selected, selectedCount),
                    style = AppType.subtext,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // A partial selection counts as not all selected, so the first tap selects
                // everything; only a fully selected pool is cleared. The haptic is chosen from the
                // new state.
                TextButton(onClick = {
                    val next = !allSelected
                    performHaptic(Haptics.toggle(next))
                    candidates.forEach { map[it.id] = next }
                }) {
                    Text(
                        tr(if (allSelected) "Deselect All" else "Select All"),
                        style = AppType.subtext,
                        fontWeight = FontWeight.SemiBold,
                        color = randomColor,
                    )
                }
            }

            // Cap the list's height so the sheet never fills the whole screen on tall content.
            LazyColumn(
                modifier = androidx.compose.ui.Modifier.weight(1f, fill = false).heightIn(max = 460.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // groupBy keeps categories in the order they first appear in candidates and keeps
                // candidate order within each group.
                grouped.forEach { (category, methods) ->
                    item {
                        CategoryLabel(category)
                    }
                    // chunked(2) splits a group into rows of two; for example, 5 methods give rows
                    // of 2, 2 and 1.
                    items(methods.chunked(2)) { rowItems ->
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowItems.forEach { method ->
                                val isSelected = map[method.id] == true
                                // The onClick flips the stored flag and treats an id missing from
                                // the map as unselected.
                                MissionPoolCard(
                                    method = method,
                                    selected = isSelected,
                                    accent = randomColor,
                                    modifier = Modifier.weight(1f),
                                    onClick = { map[method.id] = !(map[method.id] ?: false) },
                                )
                            }
                            // Pads a short last row with one weighted Spacer so a lone card keeps
                            // half the width instead of stretching across the row.
                            repeat(2 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }

            // The enabled rule means this button never sends an empty list. The ids are filtered
            // over candidates, so they come out in candidate order rather than in the order they
            // were tapped.
            Button(
                onClick = { performHaptic(Haptics.action); onDone(candidates.filter { map[it.id] == true }.map { it.id }) },
                enabled = selectedCount > 0,
                shape = AppShapes.card,
                colors = ButtonDefaults.buttonColors(containerColor = randomColor, contentColor = androidx.compose.ui.graphics.Color.White),
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 24.dp).height(56.dp),
            ) { Text(tr("Save")) }
        }
    }
}

/** Emits one lazy item per element of [list], rendered by [block]. */
private fun <T> LazyListScope.items(list: List<T>, block: @Composable (T) -> Unit) {
    // Forwards to the count-based items overload and looks each element up by index. No keys are
    // given, so the lazy list identifies items by position.
    items(list.size) { index -> block(list[index]) }
}

/** A section header: coloured circle icon + uppercase category label. */
@Composable
private fun CategoryLabel(category: DismissMethodCategory) {
    // The top padding separates each category's header from the previous group's rows.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The same category colour appears at 18% alpha as the circle fill and at full strength
        // for the icon and text, so the header stays legible on either theme.
        Box(
            modifier = Modifier.size(22.dp).clip(CircleShape).background(getThemedColor(category).copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(category.headerIcon, contentDescription = null, tint = getThemedColor(category), modifier = Modifier.size(12.dp))
        }
        Text(tr(category.label).uppercase(), style = AppType.label, color = getThemedColor(category), fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
    }
}

/** One mission tile in the pool picker.
 *
 *  A circle check in the top-end corner shows the selection; below it the mission icon sits in a
 *  coloured rounded tile with the mission name underneath. */
@Composable
private fun MissionPoolCard(
    method: DismissMethod,
    selected: Boolean,
    accent: androidx.compose.ui.graphics.Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The haptic uses !selected, so it matches the state the tap is about to set. The selected
    // background is a 10% accent composited over the card colour, which gives an opaque tint, and
    // the border grows from 1 to 1.5 dp.
    Column(
        modifier = modifier
            .heightIn(min = 118.dp)
            .pressable(haptic = Haptics.toggle(!selected), onClick = onClick)
            .cardSurface(background = if (selected) accent.copy(alpha = 0.10f).compositeOver(cardSurfaceColor()) else cardSurfaceColor())
            .border(if (selected) 1.5.dp else 1.dp, if (selected) accent.copy(alpha = 0.55f) else MaterialTheme.colorScheme.outlineVariant, AppShapes.card)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // End arrangement places the check circle in the top-end corner above the centred icon.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // A selected circle is filled with the accent; an unselected one is only an outlined
            // ring.
            Box(
                modifier = Modifier.size(22.dp).clip(CircleShape).then(
                    if (selected) Modifier.background(accent)
                    else Modifier.border(1.5.dp, MaterialTheme.colorScheme.outline, CircleShape)
                ),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark is drawn only when selected, so an unselected tile shows an empty
                // ring.
                if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = androidx.compose.ui.graphics.Color.White, modifier = Modifier.size(13.dp))
            }
        }
        // The icon tile uses its category colour at 18% alpha, the same tint as the category
        // header circle.
        Box(
            modifier = Modifier.size(48.dp).clip(AppShapes.card).background(getThemedColor(method.category).copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            MissionIcon(method, size = 38.dp)
        }
        // maxLines = 2 together with the 118 dp minimum height keeps the two cards in a row close
        // in height when one label wraps.
        Text(
            text = tr(method.label),
            style = AppType.label,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
