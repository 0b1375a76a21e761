/*
 * Shows every dismiss method as a selectable list, opens a dialog for each setting of the selected
 * method, and reports changes through callbacks. The caller owns the values and the picker only
 * shows them. Six remembered flags decide which dialog is open. They are passed into the row
 * content, where settings rows set them, and the dialogs below the list read and clear them.
 * dismissMethodPickerRowFor draws one card, the full settings being shown only for the selected
 * method. ChoiceDialog is the shared single-choice dialog for language and difficulty, and
 * SettingRow is the shared title-and-value line that opens a dialog.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.DismissMethod
import com.galveno.pushclock.models.DismissMethodCategory
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.MathDifficulty
import com.galveno.pushclock.models.QuizLanguage
import com.galveno.pushclock.ui.screens.ObjectSelectionDialog
import com.galveno.pushclock.ui.screens.RandomPoolSelectionSheet
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.getThemedAccent
import com.galveno.pushclock.ui.theme.pressable

/**
 * The dismiss-method list: one row per method, the selected row showing its settings and "Try it".
 * Each setting opens its own dialog; [scrollContentPadding] keeps the last row clear of a button
 * pinned below the list.
 */
@Composable
fun DismissMethodPicker(
    selectedId: String,
    selectedRepGoal: Int?,
    selectedObjectIds: List<String>?,
    selectedLanguage: String,
    selectedDifficulty: String,
    customPhotoPrompt: String,
    onSelect: (String) -> Unit,
    onRepGoalChange: (Int) -> Unit,
    onObjectIdsChange: (List<String>?) -> Unit,
    onLanguageChange: (String) -> Unit,
    onDifficultyChange: (String) -> Unit,
    onCustomPhotoPromptChange: (String) -> Unit,
    randomPoolIds: List<String>,
    onRandomPoolChange: (List<String>) -> Unit,
    onTryIt: (() -> Unit)?,
    tryItEnabled: Boolean,
    onSetExerciseActive: (Boolean) -> Unit,
    scrollContentPadding: Dp,
    compact: Boolean = false,
    onboarding: Boolean = false,
    horizontalPadding: Dp = 16.dp,
) {
    // Category order, system-only methods left out.
    val methods = remember { DismissMethodCategory.entries.flatMap { DismissMethods.byCategory(it) } }
    // The six flags are remembered here so that the rows can open a dialog and the dialogs below
    // can close it. At most one is set at a time through the rows' taps.
    val showGoalDialog = remember { mutableStateOf(false) }
    val showObjects = remember { mutableStateOf(false) }
    val showLanguage = remember { mutableStateOf(false) }
    val showDifficulty = remember { mutableStateOf(false) }
    val showPrompt = remember { mutableStateOf(false) }
    val showRandomPool = remember { mutableStateOf(false) }
    // The selected method is used by the goal dialog for its label, its default and how the goal
    // is shown.
    val method = DismissMethods.byId(selectedId)
    // Rebuilt on every composition with the current values, so each row sees the latest selection
    // and settings.
    val itemContent = DismissMethodPickerItemContent(
        items = methods,
        selectedId = selectedId,
        compact = compact,
        onboarding = onboarding,
        horizontalPadding = horizontalPadding,
        repGoal = selectedRepGoal,
        objectIds = selectedObjectIds.orEmpty(),
        language = selectedLanguage,
        difficulty = selectedDifficulty,
        prompt = customPhotoPrompt,
        randomPoolIds = randomPoolIds,
        selectMethod = { onSelect(it.id) },
        onTryIt = onTryIt,
        tryItEnabled = tryItEnabled,
        showGoalDialog = showGoalDialog,
        showObjects = showObjects,
        showLanguage = showLanguage,
        showDifficulty = showDifficulty,
        showPrompt = showPrompt,
        showRandomPool = showRandomPool,
    )

    // The bottom padding lets the last row scroll clear of whatever the caller pins under the
    // list; compact mode packs the rows more tightly.
    LazyColumn(
        contentPadding = PaddingValues(top = 4.dp, bottom = scrollContentPadding),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
    ) {
        // The count comes from the remembered method list, which stays fixed for the life of this
        // composable.
        items(
            count = methods.size,
            key = DismissMethodPickerKeyLambda({ it.id }, methods),
            contentType = DismissMethodPickerContentTypeLambda(dismissMethodPickerNullKey, methods),
        ) { index -> itemContent(this, index) }
    }

    if (showGoalDialog.value) {
        // This remember sits inside the if, so it is dropped when the dialog closes; each opening
        // seeds it again from the current goal or from the method's default.
        var goal by remember { mutableIntStateOf(selectedRepGoal ?: method.defaultRepGoal) }
        AlertDialog(
            onDismissRequest = { showGoalDialog.value = false },
            title = { Text(tr(method.goalLabel)) },
            text = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Steps down by 5 with a floor of 5. For example, 10 goes to 5 and 5 stays 5,
                    // and a goal of 7 goes to 2, which is raised to 5.
                    IconButton(onClick = { goal = (goal - REP_GOAL_STEP).coerceAtLeast(REP_GOAL_STEP) }) {
                        Icon(Icons.Filled.Remove, contentDescription = null)
                    }
                    // The goal is shown through the method's statText, as in the rows, rather than
                    // as a bare number.
                    Text(method.statText(goal), style = AppType.heading, modifier = Modifier.padding(horizontal = 16.dp))
                    // Steps up by 5 with a cap of 500: 495 goes to 500, and 498 also goes to 500
                    // after coercion.
                    IconButton(onClick = { goal = (goal + REP_GOAL_STEP).coerceAtMost(REP_GOAL_MAX) }) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { onRepGoalChange(goal); showGoalDialog.value = false },
                    content = ComposableSingletonsDismissMethodPicker.lambda890240077,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showGoalDialog.value = false },
                    content = ComposableSingletonsDismissMethodPicker.lambda1183141890,
                )
            },
        )
    }

    // The allowed object categories depend on the selected method; Done reports the new list and
    // closes, and dismissing keeps the old one.
    if (showObjects.value) {
        ObjectSelectionDialog(
            selected = selectedObjectIds.orEmpty(),
            allowedCategories = DismissMethods.allowedObjectCategories(selectedId),
            onDone = { onObjectIdsChange(it); showObjects.value = false },
            onDismiss = { showObjects.value = false },
        )
    }

    if (showLanguage.value) {
        // Each option pairs the raw value, which is what gets reported, with a flag-and-name
        // label, which is only shown.
        ChoiceDialog(
            options = QuizLanguage.entries.map { it.rawValue to "${it.flagEmoji}  ${tr(it.displayName)}" },
            selected = selectedLanguage,
            onChoose = onLanguageChange,
            onDismiss = { showLanguage.value = false },
        )
    }

    if (showDifficulty.value) {
        ChoiceDialog(
            options = MathDifficulty.entries.map { it.rawValue to "${tr(it.displayName)} · ${it.subtitle}" },
            selected = selectedDifficulty,
            onChoose = onDifficultyChange,
            onDismiss = { showDifficulty.value = false },
        )
    }

    if (showPrompt.value) {
        // Seeded from the current prompt on each opening. Confirm is disabled while the text is
        // blank, and reports it trimmed, so surrounding spaces are never stored.
        var text by remember { mutableStateOf(customPhotoPrompt) }
        AlertDialog(
            onDismissRequest = { showPrompt.value = false },
            title = ComposableSingletonsDismissMethodPicker.lambda6431433,
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = ComposableSingletonsDismissMethodPicker.lambdaMinus7240359,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { onCustomPhotoPromptChange(text.trim()); showPrompt.value = false },
                    enabled = text.isNotBlank(),
                    content = ComposableSingletonsDismissMethodPicker.lambdaMinus830703488,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showPrompt.value = false },
                    content = ComposableSingletonsDismissMethodPicker.lambdaMinus1685623058,
                )
            },
        )
    }

    // The sheet gets the current pool, and only Done reports a change.
    if (showRandomPool.value) {
        RandomPoolSelectionSheet(
            selected = randomPoolIds,
            onDone = { onRandomPoolChange(it); showRandomPool.value = false },
            onDismiss = { showRandomPool.value = false },
        )
    }
}

/**
 * Serves as both the step of the goal dialog and its lower bound.
 */
private const val REP_GOAL_STEP = 5
private const val REP_GOAL_MAX = 500

/** A one-of-many dialog; a tap chooses and Done closes. */
@Composable
private fun ChoiceDialog(
    options: List<Pair<String, String>>,
    selected: String,
    onChoose: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap calls onChoose at once and the dialog stays open. The radio follows the selected value
    // the caller passes back, so it moves only after the caller updates. Done only closes, because
    // every choice has already been reported.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            Column {
                options.forEach { (value, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth().pressable(onClick = { onChoose(value) }).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio and the whole row report the same value, so either one can be
                        // tapped.
                        RadioButton(selected = value == selected, onClick = { onChoose(value) })
                        Text(label, style = AppType.body)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsDismissMethodPicker.lambdaMinus2103511760)
        },
    )
}

/**
 * One picker row: icon, name and goal or description; the selected row also lists the method's
 * settings (each opening its dialog through the shared flags) and "Try it".
 */
@Composable
internal fun dismissMethodPickerRowFor(
    selectedId: String,
    compact: Boolean,
    onboarding: Boolean,
    horizontalPadding: Dp,
    repGoal: Int?,
    objectIds: List<String>,
    language: String,
    difficulty: String,
    prompt: String,
    randomPoolIds: List<String>,
    selectMethod: (DismissMethod) -> Unit,
    onTryIt: (() -> Unit)?,
    tryItEnabled: Boolean,
    showGoalDialog: MutableState<Boolean>,
    showObjects: MutableState<Boolean>,
    showLanguage: MutableState<Boolean>,
    showDifficulty: MutableState<Boolean>,
    showPrompt: MutableState<Boolean>,
    showRandomPool: MutableState<Boolean>,
    method: DismissMethod,
) {
    // Only the card whose method matches selectedId gets the border, the check mark and the
    // settings rows.
    val selected = method.id == selectedId
    // One accent per method tints the border, the icon tile, the check mark and the Try-it text.
    val accent = getThemedAccent(method)
    Column(
        modifier = Modifier
            .padding(horizontal = horizontalPadding)
            .fillMaxWidth()
            .cardSurface()
            .then(if (selected) Modifier.border(1.5.dp, accent, AppShapes.card) else Modifier)
            .padding(if (compact) 10.dp else 14.dp),
    ) {
        // Only this header row selects the method; the settings rows below have their own click
        // targets, so tapping them does not reselect.
        Row(
            modifier = Modifier.fillMaxWidth().pressable(onClick = { selectMethod(method) }),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.size(if (compact) 36.dp else 44.dp).clip(AppShapes.card).background(accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                MissionIcon(method, size = if (compact) 28.dp else 34.dp)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(tr(method.label), style = AppType.headline)
                // For rep-goal methods, only the selected row shows the chosen goal; other rows
                // pass null to statText. Onboarding allows a third line of text.
                Text(
                    if (method.supportsRepGoal) method.statText(if (selected) repGoal else null) else tr(method.description),
                    style = AppType.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = if (onboarding) 3 else 2,
                )
            }
            if (selected) Icon(Icons.Filled.CheckCircle, contentDescription = tr("Selected"), tint = accent)
        }
        // Each settings row appears only if the method supports that setting, and a tap sets the
        // flag of the matching dialog.
        if (selected) {
            if (method.supportsRepGoal) {
                SettingRow(tr(method.goalLabel), method.statText(repGoal)) { showGoalDialog.value = true }
            }
            if (method.supportsObjectSelection) {
                // An empty object list is shown as All; otherwise the count of chosen objects is
                // shown.
                SettingRow(tr("Items"), if (objectIds.isEmpty()) tr("All") else stringResource(R.string.mm_count_selected, objectIds.size)) { showObjects.value = true }
            }
            if (method.supportsLanguageSelection) {
                // The raw value is mapped back to its QuizLanguage entry for the flag and the
                // name.
                SettingRow(tr("Language"), QuizLanguage.fromRaw(language).let { "${it.flagEmoji} ${tr(it.displayName)}" }) { showLanguage.value = true }
            }
            if (method.supportsMathDifficultySelection) {
                SettingRow(tr("Difficulty"), tr(MathDifficulty.fromRaw(difficulty).displayName)) { showDifficulty.value = true }
            }
            if (method.supportsCustomPhotoPrompt) {
                // An example prompt is shown while the prompt is blank, so the row never appears
                // empty.
                SettingRow(tr("Snap This"), prompt.ifBlank { tr("e.g. a glass of water") }) { showPrompt.value = true }
            }
            if (method.supportsRandomPool) {
                // Shows the size of the pool resolved by DismissMethods.randomPool over the number
                // of candidates, for example 4 of 7.
                SettingRow(
                    tr("Missions in Pool"),
                    stringResource(R.string.mm_count_of_count, DismissMethods.randomPool(randomPoolIds).size, DismissMethods.randomPoolCandidates.size),
                ) { showRandomPool.value = true }
            }
            // Try it is shown only when the caller passes a handler; when disabled it is greyed,
            // and the button ignores taps.
            if (onTryIt != null) {
                TextButton(onClick = onTryIt, enabled = tryItEnabled, modifier = Modifier.align(Alignment.End)) {
                    Text(tr("Try it"), color = if (tryItEnabled) accent else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun SettingRow(title: String, value: String, onClick: () -> Unit) {
    // The top padding is applied before the clip, so the pressed shape covers only the text line
    // and not the gap above it.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp).clip(CircleShape).pressable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = AppType.subtext, modifier = Modifier.weight(1f))
        // Kept to one line, so a long value cannot push the arrow off the row.
        Text(value, style = AppType.subtext, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
