/*
 * Shows a full-screen dialog where the user picks how an alarm is dismissed and tunes that
 * method's settings. An existing alarm gets each change through onSave; a new alarm gets its
 * config through onCommit when Save Mission is pressed. All editing state is remembered Compose
 * state: the selected id, maps of rep goals and object selections keyed by method id, and single
 * language, difficulty, prompt and random-pool values shared by all methods. buildConfig reduces
 * that state to a MissionConfig that keeps only the fields the selected method supports, and
 * currentConfigSnapshot flattens that config into a list so the dirty check is a plain equality
 * test. Both selecting and trying a method go through the permission preflight first, which either
 * proceeds or opens PermissionsSheet.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.MathDifficulty
import com.galveno.pushclock.models.MissionConfig
import com.galveno.pushclock.models.QuizLanguage
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.MissionPermission
import com.galveno.pushclock.permissions.appPermission
import com.galveno.pushclock.permissions.rememberMissionPreflight
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberCompletionStore
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.components.DismissMethodPicker
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.mission.MissionFlow
import com.galveno.pushclock.ui.screens.settings.PermissionsSheet
import com.galveno.pushclock.ui.theme.AppTheme

// Full-screen sheet hosting the dismiss-method picker. Back/Cancel just dismisses; Save Mission
// commits the config through onCommit for a new alarm and then dismisses, while an existing
// alarm autosaves through onSave. "Try it" opens [MissionTryItOverlay] on top of this sheet,
// which runs [MissionFlow] in try-it mode and returns to this sheet when done.
@Composable
fun DismissMethodPickerSheet(
    initialId: String,
    initialRepGoal: Int?,
    initialObjectIds: List<String>?,
    initialLanguage: String?,
    initialDifficulty: String?,
    initialPrompt: String?,
    onDismiss: () -> Unit,
    initialRandomPoolIds: List<String>? = null,
    isNew: Boolean = false,
    onSave: (
        methodId: String,
        repGoal: Int?,
        objectIds: List<String>?,
        quizLanguage: String?,
        difficulty: String?,
        prompt: String?,
        randomPoolIds: List<String>?,
    ) -> Unit = { _, _, _, _, _, _, _ -> },
    onCommit: ((MissionConfig) -> Unit)? = null,
) {
    // Only the Back/Cancel button uses this performer.
    val haptic = rememberHapticPerformer()
    // An empty id is treated as "no method selected". It disables both saving and Try It, and it
    // keeps isDirty false.
    val selectedId = remember { mutableStateOf(initialId) }
    // Every method that requires a rep goal gets its own default entry up front. Switching to
    // another method and back keeps each method's own goal.
    val repGoals = remember {
        mutableStateMapOf<String, Int>().apply {
            DismissMethods.all.forEach { if (it.requiresRepGoal) put(it.id, it.defaultRepGoal) }
            // This runs after the defaults, so it overwrites the initial method's default. For
            // example, a default of 20 with an initialRepGoal of 35 leaves 35 under initialId.
            if (initialRepGoal != null) put(initialId, initialRepGoal)
        }
    }
    // Only the initial method gets an entry, even when initialObjectIds is null. Because of that
    // key, the effect below never replaces this opening selection with the persisted one.
    val objectIds = remember { mutableStateMapOf<String, List<String>?>().apply { put(initialId, initialObjectIds) } }
    // Language, difficulty and prompt are single values shared across methods. buildConfig drops
    // them for methods that don't support them.
    val language = remember { mutableStateOf(initialLanguage ?: QuizLanguage.DEFAULT.rawValue) }
    val difficulty = remember { mutableStateOf(initialDifficulty ?: MathDifficulty.DEFAULT.rawValue) }
    val prompt = remember { mutableStateOf(initialPrompt ?: "") }
    // The state always holds a non-null list of ids, whatever form initialRandomPoolIds takes.
    val randomPoolIds = remember { mutableStateOf(DismissMethods.randomPool(initialRandomPoolIds).map { it.id }) }
    // When true, the trial overlay replaces the picker inside the same Surface.
    val showTryIt = remember { mutableStateOf(false) }
    // The same preflight gates both picking a method and starting a trial.
    val preflight = rememberMissionPreflight()
    // Permissions still missing for a selected or tried method; non-null shows the
    // permission sheet.
    val missingPermissions = remember { mutableStateOf<Set<AppPermission>?>(null) }
    // Read only by the effect below, which pulls persisted object selections.
    val appPrefs = rememberContainer().appPrefs

    // Selecting a method that supports object selection loads its persisted object
    // selection, unless one is already held for it.
    LaunchedEffect(selectedId.value) {
        // The effect is keyed on the selected id, so it reruns on every selection change. A method
        // that was visited before keeps its in-session object list.
        val method = DismissMethods.byId(selectedId.value)
        if (method.supportsObjectSelection && !objectIds.containsKey(selectedId.value)) {
            // Writing into the state map recomposes the sheet. For an existing alarm, it also
            // restarts the autosave effect, because that effect is keyed on this entry.
            objectIds[selectedId.value] = appPrefs.methodObjectIds(selectedId.value)
        }
    }

    // The method is resolved again on every recomposition, so saveBlocked always reflects the
    // current selection.
    val method = DismissMethods.byId(selectedId.value)

    // "Dirty" means a method is selected and the *effective* config differs from the one this
    // picker opened with, not just whether any state value changed.
    val initialSnapshot = remember { currentConfigSnapshot(repGoals, objectIds, selectedId, language, difficulty, prompt, randomPoolIds) }
    // The snapshots are compared element by element as lists. Changing a rep goal from 20 to 25
    // makes the sheet dirty, and setting it back to 20 makes it clean again. A change that only
    // touches a field the selected method ignores never counts.
    val isDirty = selectedId.value.isNotEmpty() &&
        currentConfigSnapshot(repGoals, objectIds, selectedId, language, difficulty, prompt, randomPoolIds) != initialSnapshot
    // Try It stays disabled while no method is selected or a custom-photo method has a
    // blank prompt.
    val saveBlocked = selectedId.value.isEmpty() || (method.supportsCustomPhotoPrompt && prompt.value.isBlank())

    // Editing an existing alarm autosaves every change through onSave.
    if (!isNew) {
        // The keys read only the selected method's map entries plus the shared values.
        // LaunchedEffect also runs when it first enters composition, so onSave is called once with
        // the opening config before any edit.
        LaunchedEffect(selectedId.value, repGoals[selectedId.value], objectIds[selectedId.value], language.value, difficulty.value, prompt.value, randomPoolIds.value) {
            val config = buildConfig(repGoals, objectIds, selectedId, language, difficulty, prompt, randomPoolIds)
            // The arguments are positional, so they must stay in the same order as the onSave
            // parameter list.
            onSave(config.dismissMethodId, config.repGoal, config.selectedObjectIds, config.quizLanguage, config.mathDifficulty, config.customPhotoPrompt, config.randomPoolIds)
        }
    }

    // A new alarm commits its config through onCommit before the sheet is dismissed.
    val handleSaveMission = {
        if (isNew && onCommit != null) onCommit(buildConfig(repGoals, objectIds, selectedId, language, difficulty, prompt, randomPoolIds))
        onDismiss()
    }

    // Turning off the platform default width lets the Surface fill the screen. A dismiss request
    // closes the sheet without calling onCommit.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = AppTheme.current.background) {
            if (showTryIt.value) {
                // The overlay gets the same per-field filtering as buildConfig, except
                // randomPoolIds. It is passed in full even when it holds every candidate. These
                // values feed only the trial, not onSave or onCommit.
                MissionTryItOverlay(
                    methodId = selectedId.value,
                    repGoal = DismissMethods.byId(selectedId.value).let { if (it.supportsRepGoal) repGoals[selectedId.value] else null },
                    mathDifficulty = DismissMethods.byId(selectedId.value).let { if (it.supportsMathDifficultySelection) difficulty.value else null },
                    quizLanguage = DismissMethods.byId(selectedId.value).let { if (it.supportsLanguageSelection) language.value else null },
                    customPhotoPrompt = DismissMethods.byId(selectedId.value).let { if (it.supportsCustomPhotoPrompt) prompt.value.trim() else null },
                    selectedObjectIds = DismissMethods.byId(selectedId.value).let { if (it.supportsObjectSelection) objectIds[selectedId.value] else null },
                    randomPoolIds = DismissMethods.byId(selectedId.value).let { if (it.supportsRandomPool) randomPoolIds.value else null },
                    onDone = { showTryIt.value = false },
                )
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) {
                        // Both labels only dismiss. A new alarm's edits are discarded, while an
                        // existing alarm's edits were already sent through onSave.
                        TextButton(onClick = { haptic(Haptics.tap); onDismiss() }, modifier = Modifier.align(Alignment.CenterStart)) { Text(tr(if (isNew) "Cancel" else "Back")) }
                        Text(tr("Dismiss method"), modifier = Modifier.align(Alignment.Center), fontWeight = FontWeight.SemiBold)
                    }
                    // The picker scrolls beneath a Save Mission button pinned at the bottom.
                    Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        // On a refused preflight, selectedId stays unchanged and the missing
                        // permissions are mapped to AppPermission values. That non-null set then
                        // opens the permission sheet. The rep-goal and object-id callbacks write
                        // under whichever id is selected at that moment.
                        DismissMethodPicker(
                            selectedId = selectedId.value,
                            selectedRepGoal = repGoals[selectedId.value],
                            selectedObjectIds = objectIds[selectedId.value],
                            selectedLanguage = language.value,
                            selectedDifficulty = difficulty.value,
                            customPhotoPrompt = prompt.value,
                            onSelect = { id ->
                                preflight.selectIfPermitted(
                                    methodId = id,
                                    randomPoolIds = randomPoolIds.value,
                                    onGranted = { selectedId.value = id },
                                    onRefused = { missing: Set<MissionPermission> -> missingPermissions.value = missing.mapTo(mutableSetOf()) { it.appPermission() } },
                                )
                            },
                            onRepGoalChange = { repGoals[selectedId.value] = it },
                            onObjectIdsChange = { objectIds[selectedId.value] = it },
                            onLanguageChange = { language.value = it },
                            onDifficultyChange = { difficulty.value = it },
                            onCustomPhotoPromptChange = { prompt.value = it },
                            randomPoolIds = randomPoolIds.value,
                            onRandomPoolChange = { randomPoolIds.value = it },
                            onTryIt = {
                                preflight.selectIfPermitted(
                                    methodId = selectedId.value,
                                    randomPoolIds = randomPoolIds.value,
                                    onGranted = { showTryIt.value = true },
                                    onRefused = { missing: Set<MissionPermission> -> missingPermissions.value = missing.mapTo(mutableSetOf()) { it.appPermission() } },
                                )
                            },
                            tryItEnabled = !saveBlocked,
                            onSetExerciseActive = { },
                            scrollContentPadding = 108.dp,
                        )
                        // Save Mission is enabled only while the effective config differs from the
                        // baseline and saving is not blocked.
                        ThreeDButton(text = tr("Save Mission"), enabled = isDirty && !saveBlocked, onClick = handleSaveMission, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp))
                    }
                }
                // The sheet is drawn after the Column, so it sits on top of the picker. Closing it
                // only clears the set and does not retry the selection or trial that was refused.
                missingPermissions.value?.let { missing ->
                    PermissionsSheet(focus = missing, onDismiss = { missingPermissions.value = null })
                }
            }
        }
    }
}

/**
 * Each optional field is nulled unless the selected method supports it. This keeps a rep goal or
 * prompt left over from another method out of the config. The prompt is trimmed, so surrounding
 * whitespace never reaches the stored value.
 */
private fun buildConfig(
    repGoals: SnapshotStateMap<String, Int>,
    objectIds: SnapshotStateMap<String, List<String>?>,
    selectedId: MutableState<String>,
    language: MutableState<String>,
    difficulty: MutableState<String>,
    prompt: MutableState<String>,
    randomPoolIds: MutableState<List<String>>,
): MissionConfig {
    val method = DismissMethods.byId(selectedId.value)
    return MissionConfig(
        dismissMethodId = selectedId.value,
        repGoal = if (method.supportsRepGoal) repGoals[selectedId.value] else null,
        selectedObjectIds = if (method.supportsObjectSelection) objectIds[selectedId.value] else null,
        quizLanguage = if (method.supportsLanguageSelection) language.value else null,
        mathDifficulty = if (method.supportsMathDifficultySelection) difficulty.value else null,
        customPhotoPrompt = if (method.supportsCustomPhotoPrompt) prompt.value.trim() else null,
        // A pool holding every candidate is stored as null.
        randomPoolIds = if (method.supportsRandomPool && randomPoolIds.value.size < DismissMethods.randomPoolCandidateIds.size) {
            randomPoolIds.value
        } else null,
    )
}

// Every committable field, as one comparable list.
private fun currentConfigSnapshot(
    repGoals: SnapshotStateMap<String, Int>,
    objectIds: SnapshotStateMap<String, List<String>?>,
    selectedId: MutableState<String>,
    language: MutableState<String>,
    difficulty: MutableState<String>,
    prompt: MutableState<String>,
    randomPoolIds: MutableState<List<String>>,
): List<Any?> {
    // The snapshot is built from the same buildConfig, so dirtiness follows exactly what would be
    // committed.
    val config = buildConfig(repGoals, objectIds, selectedId, language, difficulty, prompt, randomPoolIds)
    // The fields are listed explicitly, so a field added to MissionConfig affects dirtiness only
    // if it is also added here.
    return listOf(
        config.dismissMethodId,
        config.repGoal,
        config.selectedObjectIds,
        config.quizLanguage,
        config.mathDifficulty,
        config.customPhotoPrompt,
        config.randomPoolIds,
    )
}

/**
 * Runs MissionFlow in demo mode with the picker's filtered settings. The streak and week display
 * come from the real completion store.
 */
@Composable
private fun MissionTryItOverlay(
    methodId: String,
    repGoal: Int?,
    mathDifficulty: String?,
    quizLanguage: String?,
    customPhotoPrompt: String?,
    selectedObjectIds: List<String>?,
    randomPoolIds: List<String>?,
    onDone: () -> Unit,
) {
    val store = rememberCompletionStore()
    // Collecting with lifecycle awareness pauses updates while the lifecycle is below started.
    val completions by store.completions.collectAsStateWithLifecycle()
    // Keyed on the collected completions, so the streak and week statuses are computed again only
    // when the store emits a new value.
    val streak = remember(completions) { store.currentStreak() }
    val weekStatuses = remember(completions) { store.weekStatuses() }
    // A trial run never awards an achievement.
    val achievement = remember<() -> Achievement?> { { null } }

    // Completing the trial and backing out both return to the picker.
    MissionFlow(
        methodId = methodId,
        streak = streak,
        weekStatuses = weekStatuses,
        consumePendingAchievement = achievement,
        onFinished = onDone,
        onSkip = onDone,
        isDemo = true,
        repGoal = repGoal,
        mathDifficulty = mathDifficulty,
        quizLanguage = quizLanguage,
        customPhotoPrompt = customPhotoPrompt,
        selectedObjectIds = selectedObjectIds,
        randomPoolIds = randomPoolIds,
    )
}
