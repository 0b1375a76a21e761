/*
 * Shows a modal dialog for picking a subset of dismiss objects: a top "All" toggle row, then each
 * category's heading followed by rows of three selectable cards. The incoming ids are intersected
 * with the objects available for the allowed categories, and an empty incoming list starts with
 * every object checked. Check state lives in one snapshot state map keyed by object id; the cards,
 * the All row and the counter all read and write it, so each toggle recomposes the dialog. Done
 * returns the checked ids in object order, while Cancel or dismissing the window only calls
 * onDismiss.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissObject
import com.galveno.pushclock.models.DismissObjectCategory
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.brandPhoto
import com.galveno.pushclock.ui.theme.cardSurfaceColor
import com.galveno.pushclock.ui.theme.pressable

/** Multi-select dialog for dismiss objects, grouped by category. An empty selection means all objects. */
@Composable
fun ObjectSelectionDialog(
    selected: List<String>,
    allowedCategories: Set<DismissObjectCategory>?,
    onDone: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val haptic = rememberHapticPerformer()
    // Recomputed only when allowedCategories changes, so the category grouping and the cards
    // follow the same object list.
    val allObjects = remember(allowedCategories) {
        DismissObject.objects(null, allowedCategories)
    }
    // Ids not present in allObjects are dropped. For example, selected ["a", "zz"] with only "a"
    // available gives {a}, and an empty selected gives every available id.
    val selectedIds = remember(selected, allObjects) {
        if (selected.isEmpty()) allObjects.map { it.id }.toSet()
        else allObjects.map { it.id }.filter { it in selected }.toSet()
    }
    // The map is filled once, on first composition, from selectedIds and has no remember keys.
    // After that only the taps in this dialog change it.
    val checked = remember { mutableStateMapOf<String, Boolean>().apply {
        allObjects.forEach { put(it.id, it.id in selectedIds) }
    } }
    // Both values are derived from the map on every recomposition. If allObjects is empty, all()
    // is true and the count is 0, so Done stays disabled.
    val allSelected = allObjects.all { checked[it.id] == true }
    val selectedCount = allObjects.count { checked[it.id] == true }
    // groupBy keeps categories in the order they first appear and keeps the object order inside
    // each category.
    val categories = remember(allObjects) { allObjects.groupBy { it.category } }

    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier.background(AppTheme.current.background, AppShapes.card),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(tr("Select items"), style = AppType.heading)
                // A non-filling weight plus a 480dp height cap lets a short list shrink to its
                // content. A long list scrolls and the button row below stays on screen.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .heightIn(max = 480.dp)
                        .padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .pressable(
                                    haptic = Haptics.toggle(!allSelected),
                                    onClick = {
                                        allObjects.forEach { checked[it.id] = !allSelected }
                                    },
                                )
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "All ($selectedCount)",
                                modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.SemiBold,
                            )
                            CheckMark(allSelected)
                        }
                    }
                    categories.forEach { (category, objectsInCategory) ->
                        item {
                            Text(
                                tr(category.label).uppercase(),
                                modifier = Modifier.padding(top = 8.dp),
                                style = AppType.label,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.6.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Cards are split into rows of three. For example, 7 objects give rows of
                        // 3, 3 and 1, and the last row gets two spacers.
                        items(objectsInCategory.chunked(3)) { row ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The toggle compares against true, so an id missing from the map
                                // counts as unchecked and becomes checked on tap.
                                row.forEach { obj ->
                                    ObjectCard(
                                        obj = obj,
                                        selected = checked[obj.id] == true,
                                        modifier = Modifier.weight(1f),
                                        onClick = { checked[obj.id] = checked[obj.id] != true },
                                    )
                                }
                                // Pad the last row so cards keep the same width.
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = onDismiss) { Text(tr("Cancel")) }
                    // The result follows allObjects order, not tap order. When everything is
                    // checked, the full id list is returned rather than an empty list.
                    TextButton(
                        enabled = selectedCount > 0,
                        onClick = {
                            haptic(Haptics.action)
                            onDone(allObjects.filter { checked[it.id] == true }.map { it.id })
                        },
                    ) { Text(tr("Done")) }
                }
            }
        }
    }
}

/** Emits one lazy item per list element. */
private fun <T> LazyListScope.items(list: List<T>, block: @Composable (T) -> Unit) {
    // The generic helper maps each index to its list element. No keys are given, so items are
    // identified by position.
    items(list.size) { block(list[it]) }
}

@Composable
private fun ObjectCard(
    obj: DismissObject,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The toggle haptic reflects the state after the tap, the opposite of the current selection.
    val haptic = Haptics.toggle(!selected)
    val shape = AppShapes.card
    // Selected cards get a tinted border and background, and the border grows from 1dp to 1.5dp.
    val borderColor = if (selected) brandPhoto.copy(alpha = 0.55f)
    else MaterialTheme.colorScheme.outlineVariant
    val background = if (selected) brandPhoto.copy(alpha = 0.10f)
    else cardSurfaceColor()

    // pressable comes before the inner padding, so the tap area covers the whole card, padding
    // included. The 96dp minimum height keeps cards in a row aligned at their tops.
    Column(
        modifier = modifier
            .heightIn(min = 96.dp)
            .border(if (selected) 1.5.dp else 1.dp, borderColor, shape)
            .background(background, shape)
            .pressable(haptic = haptic, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(obj.emoji, fontSize = 30.sp)
        // Names are translated, centred and cut to two lines, which limits how tall a card can
        // grow.
        Text(
            tr(obj.displayName),
            modifier = Modifier.padding(top = 4.dp),
            style = AppType.label,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

@Composable
private fun CheckMark(on: Boolean) {
    // The icon has a null content description. It shows a filled brand-tinted check when on and an
    // outlined circle otherwise.
    if (on) {
        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = brandPhoto)
    } else {
        Icon(Icons.Outlined.Circle, contentDescription = null, tint = MaterialTheme.colorScheme.outline)
    }
}
