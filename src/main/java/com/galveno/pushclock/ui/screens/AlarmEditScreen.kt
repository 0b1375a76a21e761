/*
 * Edits one alarm, which is either stored or new. AlarmEditScreen waits for the alarm store and
 * passes the resolved alarm to AlarmEditContent. AlarmEditContent keeps every change in one draft
 * Alarm and compares it with the loaded value to decide whether leaving must be confirmed. Each
 * section writes back by copying the draft, and one sheet state chooses which overlay is shown:
 * the mission picker or SoundSheet. MissionList hands each row an AlarmDragModifierHandler, which
 * reads the current list and move callback through State and reorders the missions once a drag
 * crosses half a row. Saving upserts the draft, records each mission's object choice in the app
 * prefs, shows a toast and calls onDone.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.galveno.pushclock.models.MissionConfig
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.galveno.pushclock.i18n.tr
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.CustomSound
import com.galveno.pushclock.models.Weekday
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.components.AlarmToastKind
import com.galveno.pushclock.ui.components.LocalToastHost
import com.galveno.pushclock.ui.components.MissionIcon
import com.galveno.pushclock.ui.components.MusicSoundPicker
import com.galveno.pushclock.ui.components.SoundBrowser
import com.galveno.pushclock.ui.components.SoundPickerTab
import com.galveno.pushclock.ui.components.SoundPickerTabToggle
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.WheelTimePicker
import com.galveno.pushclock.ui.components.showAlarmToast
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberSoundPreviewManager
import com.galveno.pushclock.ui.sounds.CustomSoundFlow
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import kotlinx.coroutines.launch

/**
 * Creates ([alarmId] null) or edits an alarm: time on the wheel, repeat days and presets, name,
 * sound, the missions (added and edited through the mission sheet, reordered by long-press drag)
 * and the wake-up check. Save upserts (which schedules it); leaving with changes asks first.
 */
@Composable
fun AlarmEditScreen(alarmId: String?, requiresMission: Boolean, onDone: () -> Unit) {
    // The container is resolved here only for its alarm store, which is read once the store has
    // loaded.
    val container = rememberContainer()
    val store = container.alarmStore
    // The stored alarm once the store has loaded; a new alarm when there is none.
    var initial by remember { mutableStateOf<Alarm?>(null) }
    // Starts true but is only read after initial is set, and by then the effect has overwritten
    // it.
    var isNew by remember { mutableStateOf(true) }
    // Keyed on alarmId, so a different id reruns the lookup. awaitLoaded suspends until the store
    // has data, so byId never runs against an empty store and a stored alarm is not mistaken for a
    // new one. A null id, or an id the store does not return, yields a fresh Alarm that carries
    // the requiresMission flag from the caller.
    LaunchedEffect(alarmId) {
        store.awaitLoaded()
        val stored = alarmId?.let { store.byId(it) }
        isNew = stored == null
        initial = stored ?: Alarm(requiresMission = requiresMission)
    }
    // Until the effect assigns initial, the screen composes nothing and returns early.
    val loaded = initial ?: return
    AlarmEditContent(initial = loaded, isNew = isNew, onDone = onDone)
}

/** Which sheet over the editor is open: the mission picker (new or one mission), or the sound. */
private sealed interface EditSheet {
    data object NewMission : EditSheet
    /**
     * Carries the mission as it was when opened; its id is what the save callback uses to find the
     * mission in the draft.
     */
    data class EditMission(val mission: MissionConfig) : EditSheet
    data object Sound : EditSheet
}

/**
 * Holds all editor state for one loaded alarm. The draft, the open sheet and the two dialog flags
 * are remembered here, and save and leave are built from them so the header buttons, the bottom
 * button and system back share the same paths.
 */
@Composable
private fun AlarmEditContent(initial: Alarm, isNew: Boolean, onDone: () -> Unit) {
    val container = rememberContainer()
    val store = container.alarmStore
    val context = LocalContext.current
    val toast = LocalToastHost.current
    val scope = rememberCoroutineScope()
    // Every edit replaces the draft with a copy, and the initial value is never mutated, so
    // comparing the two detects any change.
    var draft by remember { mutableStateOf(initial) }
    var sheet by remember { mutableStateOf<EditSheet?>(null) }
    var showDiscard by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    val customSounds by container.customSoundStore.sounds.collectAsStateWithLifecycle()
    // The comparison is by value, so moving the hour from 7 to 8 and back to 7 counts as unchanged
    // again and leaving then needs no confirmation.
    val dirty = draft != initial
    // Only mission alarms need at least one mission. For example, if requiresMission is true and
    // the mission list is empty, the result is false and both Done and Save Alarm are disabled. A
    // normal alarm can always be saved.
    val canSave = !draft.requiresMission || draft.missions.isNotEmpty()
    // Shared by the header Back button and system back. When the draft differs from initial, it
    // opens the discard dialog instead of leaving.
    val leave: () -> Unit = {
        if (dirty) {
            showDiscard = true
        } else {
            onDone()
        }
    }
    BackHandler(onBack = leave)

    // The order is: upsert, start the prefs writes, show the toast, then call onDone. The draft is
    // captured in saved so the coroutine and the toast use exactly the alarm that was stored.
    val save: () -> Unit = {
        val saved = draft
        store.upsert(saved)
        // The object choice of each mission becomes the default the mission sheet offers next.
        scope.launch {
            // Only missions whose selectedObjectIds is non-null are written. The key is
            // dismissMethodId, so if two missions use the same method, the later one in the list
            // sets the stored default.
            saved.missions.forEach { m -> m.selectedObjectIds?.let { container.appPrefs.setMethodObjectIds(m.dismissMethodId, it) } }
        }
        toast.showAlarmToast(context, saved, if (isNew) AlarmToastKind.Created else AlarmToastKind.Updated)
        onDone()
    }

    Column(modifier = Modifier.fillMaxSize().background(AppTheme.current.background)) {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.sm, vertical = Spacing.sm)) {
            // Runs leave, so it behaves exactly like system back, including the unsaved-changes
            // check.
            TextButton(onClick = leave, modifier = Modifier.align(Alignment.CenterStart), content = ComposableSingletonsAlarmEditScreen.backAction)
            Text(
                tr(
                    when {
                        // An existing alarm is always titled Edit Alarm. The new-alarm title
                        // depends on whether the draft requires a mission.
                        !isNew -> "Edit Alarm"
                        draft.requiresMission -> "New Alarm"
                        else -> "New Normal Alarm"
                    },
                ),
                style = AppType.headline,
                modifier = Modifier.align(Alignment.Center),
            )
            // Does the same as the Save Alarm button at the bottom of the form and is gated by the
            // same canSave rule.
            TextButton(
                onClick = save,
                enabled = canSave,
                modifier = Modifier.align(Alignment.CenterEnd),
                content = ComposableSingletonsAlarmEditScreen.doneAction,
            )
        }
        // weight(1f) gives the form all the height below the header, and only the form scrolls, so
        // the header stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.screenMargin),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(tr("Alarm Time"), style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The picker receives the draft's time only as its starting values. Later changes
            // reach the draft only through onTimeChange.
            WheelTimePicker(
                initialHour = draft.hour,
                initialMinute = draft.minute,
                modifier = Modifier.fillMaxWidth().cardSurface(),
                onTimeChange = { h, m -> draft = draft.copy(hour = h, minute = m) },
            )

            SectionLabel(tr("SCHEDULE"))
            // An empty set means a one-time alarm, and any non-empty set repeats on those days.
            ScheduleSection(draft.repeatDays) { draft = draft.copy(repeatDays = it) }

            SectionLabel(tr("ALARM NAME"))
            OutlinedTextField(
                value = draft.name,
                onValueChange = { draft = draft.copy(name = it) },
                placeholder = { Text(tr("Alarm Name")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )

            SectionLabel(tr("SOUND"))
            // For a custom sound, the label is that sound's name from the collected list. If the
            // id is not in the list, or the sound is not custom, the translated catalogue name is
            // shown instead.
            EditRow(
                icon = Icons.Filled.MusicNote,
                title = tr("Sound"),
                value = draft.sound.customId?.let { id -> customSounds.firstOrNull { it.id == id }?.name } ?: tr(draft.sound.displayName),
            ) { sheet = EditSheet.Sound }

            // Normal alarms hide the missions and the wake-up check; their missions and flag are
            // saved as they were loaded.
            if (draft.requiresMission) {
                Text(tr("How will you\nturn off the alarm?"), style = AppType.heading, modifier = Modifier.padding(top = Spacing.md))
                // Removal filters by id, so only the matching mission goes. A move removes the
                // item and then inserts it: for example, move(0, 1) on [A, B, C] removes A to give
                // [B, C], then inserts it at 1 to give [B, A, C].
                MissionList(
                    missions = draft.missions,
                    onOpen = { sheet = EditSheet.EditMission(it) },
                    onRemove = { m -> draft = draft.copy(missions = draft.missions.filterNot { it.id == m.id }) },
                    onMove = { from, to ->
                        draft = draft.copy(missions = draft.missions.toMutableList().apply { add(to, removeAt(from)) })
                    },
                )
                // Opens the picker for a new mission, which is appended to the end of the list
                // when committed.
                EditRow(icon = Icons.Filled.Add, title = tr("Add mission"), value = "") { sheet = EditSheet.NewMission }

                SectionLabel(tr("Wake-up Check"))
                Row(
                    modifier = Modifier.fillMaxWidth().cardSurface().padding(Spacing.lg),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(tr("Enable Wake-up Check"), style = AppType.headline)
                        Text(
                            tr("A second alarm 10 minutes after the first, so you can't just go back to sleep."),
                            style = AppType.caption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Only the draft changes here; nothing is stored until save runs.
                    Switch(
                        checked = draft.wakeUpCheckEnabled,
                        onCheckedChange = { draft = draft.copy(wakeUpCheckEnabled = it) },
                    )
                }
            }

            // Runs the same save as Done, disabled under the same rule.
            ThreeDButton(
                text = tr("Save Alarm"),
                onClick = save,
                enabled = canSave,
                modifier = Modifier.fillMaxWidth().padding(top = Spacing.lg),
            )
            // Only a stored alarm has something to delete, so new alarms never show this button.
            if (!isNew) {
                TextButton(onClick = { showDelete = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(tr("Delete Alarm"), color = MaterialTheme.colorScheme.error)
                }
            }
            Spacer(Modifier.height(Spacing.xl))
        }
    }

    // The sheet is a single state value, so at most one overlay is open at a time, and setting it
    // to null closes it.
    when (val open = sheet) {
        // Every field starts empty. onCommit appends the returned config, so a new mission always
        // goes last.
        EditSheet.NewMission -> DismissMethodPickerSheet(
            initialId = "",
            initialRepGoal = null,
            initialObjectIds = null,
            initialLanguage = null,
            initialDifficulty = null,
            initialPrompt = null,
            onDismiss = { sheet = null },
            isNew = true,
            onCommit = { config -> draft = draft.copy(missions = draft.missions + config) },
        )
        is EditSheet.EditMission -> DismissMethodPickerSheet(
            initialId = open.mission.dismissMethodId,
            initialRepGoal = open.mission.repGoal,
            initialObjectIds = open.mission.selectedObjectIds,
            initialLanguage = open.mission.quizLanguage,
            initialDifficulty = open.mission.mathDifficulty,
            initialPrompt = open.mission.customPhotoPrompt,
            onDismiss = { sheet = null },
            initialRandomPoolIds = open.mission.randomPoolIds,
            onSave = { methodId, repGoal, objectIds, quizLanguage, difficulty, prompt, randomPoolIds ->
                draft = draft.copy(
                    missions = draft.missions.map {
                        // map keeps the order and rewrites only the mission with the matching id.
                        // copy keeps that mission's id, so later edits and drags still find it.
                        if (it.id != open.mission.id) it
                        else it.copy(
                            dismissMethodId = methodId,
                            repGoal = repGoal,
                            selectedObjectIds = objectIds,
                            quizLanguage = quizLanguage,
                            mathDifficulty = difficulty,
                            customPhotoPrompt = prompt,
                            randomPoolIds = randomPoolIds,
                        )
                    },
                )
            },
        )
        // The sheet starts from the draft's sound. Its onSave writes the choice and closes the
        // sheet, while dismissing closes it and leaves the draft's sound unchanged.
        EditSheet.Sound -> SoundSheet(
            initial = draft.sound,
            customSounds = customSounds,
            onSave = { draft = draft.copy(sound = it); sheet = null },
            onDismiss = { sheet = null },
        )
        // No sheet is open, so nothing is drawn over the form.
        null -> Unit
    }

    // Confirming leaves through onDone without saving, so the draft is dropped. Dismissing only
    // hides the dialog and keeps the draft.
    if (showDiscard) {
        AlertDialog(
            onDismissRequest = { showDiscard = false },
            title = ComposableSingletonsAlarmEditScreen.discardDialogText,
            text = ComposableSingletonsAlarmEditScreen.unsavedChangesText,
            confirmButton = {
                TextButton(onClick = { showDiscard = false; onDone() }, content = ComposableSingletonsAlarmEditScreen.discardChangesAction)
            },
            dismissButton = {
                TextButton(onClick = { showDiscard = false }, content = ComposableSingletonsAlarmEditScreen.keepEditingAction)
            },
        )
    }

    // Deletes by the id of the loaded alarm, and the toast is built from that same loaded alarm,
    // not from the draft, so edits made before deleting do not appear in it.
    if (showDelete) {
        AlarmDeleteDialog(
            onConfirm = {
                showDelete = false
                store.delete(initial.id)
                toast.showAlarmToast(context, initial, AlarmToastKind.Deleted)
                onDone()
            },
            onDismiss = { showDelete = false },
        )
    }
}

/**
 * A small grey heading with top padding, which sets the sections apart in the form.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text,
        style = AppType.label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = Spacing.sm),
    )
}

/**
 * The whole card is one press target. The title takes the free width, so the value sits just
 * before the chevron.
 */
@Composable
private fun EditRow(icon: ImageVector, title: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().cardSurface().pressable(onClick = onClick).padding(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Icon(icon, contentDescription = null, tint = AppTheme.current.accent)
        Text(title, style = AppType.headline, modifier = Modifier.weight(1f))
        // Limited to one line, so a long sound name cannot push the row taller.
        Text(value, style = AppType.subtext, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}

/** "Scheduled" with the days (and presets) or "One-time". */
@Composable
private fun ScheduleSection(days: Set<Weekday>, onChange: (Set<Weekday>) -> Unit) {
    // The last repeating choice, restored when switching back from one-time.
    var lastRepeat by remember { mutableStateOf(days.ifEmpty { Alarm.weekdayRepeat }) }
    // The Scheduled and One-time chips are always shown. The day circles and presets appear only
    // while the alarm repeats.
    Column(
        modifier = Modifier.fillMaxWidth().cardSurface().padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Restores the last repeating set. For example, if Weekends was chosen, then One-time,
            // tapping Scheduled brings Weekends back. A one-time alarm starts with the weekday
            // preset here.
            Chip(tr("Scheduled"), days.isNotEmpty()) { onChange(lastRepeat) }
            // lastRepeat is left untouched, so switching back later restores the previous days.
            Chip(tr("One-time"), days.isEmpty()) { onChange(emptySet()) }
        }
        if (days.isNotEmpty()) {
            Text(tr("Repeat on:"), style = AppType.subtext)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                // Days are drawn in the sundayFirst order, each sharing the row width equally.
                Weekday.sundayFirst.forEach { day ->
                    val on = day in days
                    // Removing the only day sends an empty set but leaves lastRepeat unchanged.
                    // For example, if {Mon} loses Mon, the alarm becomes one-time, and Scheduled
                    // restores {Mon}.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .background(if (on) AppTheme.current.accent else AppTheme.current.surfaceMuted)
                            .pressable(haptic = Haptics.toggle(!on), onClick = {
                                val next = if (on) days - day else days + day
                                // Removing the last day keeps the alarm repeating on none, i.e. one-time.
                                if (next.isNotEmpty()) lastRepeat = next
                                onChange(next)
                            })
                            .padding(vertical = Spacing.sm),
                        contentAlignment = Alignment.Center,
                    ) {
                        // White text is used on the accent fill and the normal surface colour
                        // otherwise, matching the fill chosen above.
                        Text(day.initial, style = AppType.subtext, fontWeight = FontWeight.SemiBold, color = if (on) Color.White else MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
            // A preset chip is selected only when the days equal its set exactly. For example,
            // Monday to Friday plus Saturday matches none of the three chips.
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // The labels pass through tr when drawn, so these English strings also serve as
                // the translation keys.
                listOf(
                    "Every day" to Weekday.entries.toSet(),
                    "Weekdays" to Alarm.weekdayRepeat,
                    "Weekends" to Alarm.weekendRepeat,
                ).forEach { (label, preset) ->
                    Chip(tr(label), days == preset) { lastRepeat = preset; onChange(preset) }
                }
            }
        }
    }
}

/**
 * The selected state switches both the text colour and the fill; the click is handled by the
 * pressable modifier on the text itself.
 */
@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        style = AppType.subtext,
        fontWeight = FontWeight.SemiBold,
        color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) AppTheme.current.accent else AppTheme.current.surfaceMuted)
            .pressable(onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
    )
}

/** The alarm's missions in order; tap to edit, long-press and drag to reorder. */
@Composable
private fun MissionList(
    missions: List<MissionConfig>,
    onOpen: (MissionConfig) -> Unit,
    onRemove: (MissionConfig) -> Unit,
    onMove: (Int, Int) -> Unit,
) {
    // One value is shared by all rows. Only the row whose id matches draws raised and offset.
    val draggingId = remember { mutableStateOf<String?>(null) }
    // A single offset for the list, measured from the dragged row's current slot and reset to 0
    // whenever a drag starts or ends.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Each row writes its height plus the gap when measured, so one drag step uses the most
    // recently measured row. It stays 0 until the first layout, and while it is 0 no swaps happen.
    val rowHeightPx = remember { mutableFloatStateOf(0f) }
    // Refreshed on every recomposition, so the handler reads the list as it is after each move
    // without being rebuilt.
    val missionsRef = rememberUpdatedState(missions)
    val onMoveRef = rememberUpdatedState(onMove)
    // The gap is converted to pixels so that one row step covers the card and the spacing below
    // it.
    val gapPx = with(LocalDensity.current) { Spacing.sm.toPx() }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // key ties each row's remembered state to its mission, so reordering moves the handler
        // with the row instead of handing it to whatever now sits at that index.
        missions.forEachIndexed { index, mission -> key(mission.id) {
            val dragging = draggingId.value == mission.id
            // Remembered per mission so a recomposition mid-drag keeps the same gesture handler.
            val handler = remember(mission.id) {
                // pointerInput below is keyed by the same id, so the running gesture is not
                // restarted when the row changes position during a drag.
                AlarmDragModifierHandler(mission, draggingId, dragOffset, missionsRef, rowHeightPx, onMoveRef)
            }
            // zIndex draws the dragged row above its neighbours. The graphicsLayer translation
            // does not affect layout, so the other rows hold their places until a swap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .zIndex(if (dragging) 1f else 0f)
                    .graphicsLayer { translationY = if (dragging) dragOffset.floatValue else 0f }
                    .onSizeChanged { rowHeightPx.floatValue = it.height + gapPx }
                    .cardSurface()
                    .pointerInput(mission.id, handler)
                    .pressable(onClick = { onOpen(mission) })
                    .padding(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Numbered from the current index, so the numbers follow any reordering.
                Text("${index + 1}", style = AppType.label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                MissionIcon(mission.method, size = 32.dp)
                Column(modifier = Modifier.weight(1f)) {
                    Text(tr(mission.method.label), style = AppType.headline)
                    // The caption comes from the method's statText for this mission's rep goal.
                    Text(mission.method.statText(mission.repGoal), style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Removes only this mission through onRemove; the press on the rest of the card
                // still opens it.
                IconButton(onClick = { onRemove(mission) }) {
                    Icon(Icons.Filled.Close, contentDescription = tr("Delete"))
                }
                // Decoration only. The long-press drag is detected on the whole row, not just this
                // icon.
                Icon(Icons.Filled.DragHandle, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } }
    }
}

/**
 * The alarm's sound: the catalogue and the user's own sounds (with a way to add one), or a music
 * search. "Save Sound" keeps the choice.
 */
@Composable
private fun SoundSheet(
    initial: AlarmSound,
    customSounds: List<CustomSound>,
    onSave: (AlarmSound) -> Unit,
    onDismiss: () -> Unit,
) {
    val container = rememberContainer()
    val previewManager = rememberSoundPreviewManager()
    // The choice stays local until Save Sound. Dismissing the sheet drops it and leaves the
    // alarm's sound as it was.
    var pending by remember { mutableStateOf(initial) }
    var tab by remember { mutableStateOf(SoundPickerTab.SOUNDS) }
    var addingCustom by remember { mutableStateOf(false) }
    // Stops any preview when the sheet leaves composition, so sound does not keep playing after it
    // closes.
    DisposableEffect(Unit) { onDispose { previewManager.stop() } }
    // usePlatformDefaultWidth false lets the Surface fill the whole screen rather than the usual
    // dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = AppTheme.current.background) {
            // Adding a sound replaces the whole sheet. A finished sound becomes the pending choice
            // but is saved only through Save Sound.
            if (addingCustom) {
                CustomSoundFlow(
                    container.customSoundStore,
                    { sound -> pending = sound; addingCustom = false },
                    { addingCustom = false },
                )
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(Spacing.sm)) {
                        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart), content = ComposableSingletonsAlarmEditScreen.backAction)
                        Text(tr("Sound"), style = AppType.headline, modifier = Modifier.align(Alignment.Center))
                    }
                    // Changing tabs stops any preview first, so a sample from the other tab does
                    // not keep playing.
                    SoundPickerTabToggle(tab = tab, onChange = { previewManager.stop(); tab = it })
                    Box(modifier = Modifier.weight(1f).padding(top = Spacing.sm)) {
                        when (tab) {
                            // Tapping play on the sound that is playing stops it, and any other
                            // sound starts its preview. Deleting the pending custom sound falls
                            // back to AlarmSound.DEFAULT before the store removes it.
                            SoundPickerTab.SOUNDS -> SoundBrowser(
                                selected = pending,
                                playingSound = previewManager.playingSound,
                                onSelect = { pending = it },
                                onTogglePlay = { if (previewManager.playingSound == it) previewManager.stop() else previewManager.preview(it) },
                                includeCustom = true,
                                customSounds = customSounds,
                                onAddCustom = { previewManager.stop(); addingCustom = true },
                                onDeleteCustom = { id ->
                                    if (pending.customId == id) pending = AlarmSound.DEFAULT
                                    container.customSoundStore.delete(id)
                                },
                            )
                            // Follows the same deletion rule as the sounds tab: if the pending
                            // choice is deleted, it resets to DEFAULT.
                            SoundPickerTab.MUSIC -> MusicSoundPicker(
                                pending,
                                customSounds,
                                { pending = it },
                                { id: String ->
                                    if (pending.customId == id) pending = AlarmSound.DEFAULT
                                    container.customSoundStore.delete(id)
                                },
                            )
                        }
                    }
                    // Stops the preview before handing the pending sound back through onSave.
                    ThreeDButton(
                        text = tr("Save Sound"),
                        onClick = { previewManager.stop(); onSave(pending) },
                        modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
                    )
                }
            }
        }
    }
}

/**
 * Reads missions and onMove through State so every drag step uses the latest list and callback,
 * not stale captures.
 */
internal class AlarmDragModifierHandler(
    private val mission: MissionConfig,
    private val draggingId: MutableState<String?>,
    private val dragOffset: MutableFloatState,
    private val missionsRef: State<List<MissionConfig>>,
    private val rowHeightPx: MutableFloatState,
    private val onMoveRef: State<(Int, Int) -> Unit>,
) : PointerInputEventHandler {
    /**
     * Runs as this row's pointer-input coroutine. Start, end and cancel all reset the offset to 0,
     * so a dropped row snaps into its current slot. Only onDrag reorders, calling the latest
     * onMove for at most one step per event.
     */
    override suspend fun PointerInputScope.invoke() {
        // Dragging starts only after a long press. Each step re-finds the row by id, since onMove
        // reorders the list mid-drag; nothing moves while row height is zero.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                draggingId.value = mission.id
                dragOffset.floatValue = 0f
            },
            onDragEnd = {
                draggingId.value = null
                dragOffset.floatValue = 0f
            },
            onDragCancel = {
                draggingId.value = null
                dragOffset.floatValue = 0f
            },
            onDrag = { change: PointerInputChange, dragAmount: Offset ->
                change.consume()
                dragOffset.floatValue = dragOffset.floatValue + dragAmount.y
                val list = missionsRef.value
                val idx = list.indexOfFirst { it.id == draggingId.value }
                val rowH = rowHeightPx.floatValue
                if (idx >= 0 && rowH > 0f) {
                    // Swap with a neighbour once dragged past half a row, keeping the remaining offset
                    if (dragOffset.floatValue > rowH / 2f && idx < list.lastIndex) {
                        // Moves the row one slot down. The check above excludes the last row, so
                        // dragging it further only grows the offset.
                        onMoveRef.value.invoke(idx, idx + 1)
                        // Keeps the leftover offset so the row stays under the finger: rowH 100,
                        // offset 70 becomes -30.
                        dragOffset.floatValue -= rowH
                    } else if (
                        dragOffset.floatValue < -rowH / 2f &&
                        idx > 0
                    ) {
                        // Moves the row one slot up. The first row is excluded, so it cannot move
                        // above the top of the list.
                        onMoveRef.value.invoke(idx, idx - 1)
                        // Mirror of the downward case: offset -70 with rowH 100 becomes 30.
                        dragOffset.floatValue += rowH
                    }
                }
            },
        )
    }
}

/**
 * Labels and dialog texts for leaving the alarm editor. Each lambda is built once, when the object
 * is first used, and then reused. tr is called inside each body, so every label is resolved when
 * it composes. Discard is drawn in the theme's error colour.
 */
object ComposableSingletonsAlarmEditScreen {
    // Lambda 6: Back
    val backAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Back"))
    }

    // Lambda 5: Done
    val doneAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Done"), fontWeight = FontWeight.Bold)
    }

    // Lambda 3: Discard changes?
    val discardDialogText: @Composable (() -> Unit) = {

        Text(tr("Discard changes?"))
    }

    // Lambda 4: You have unsaved changes to this alarm. If you leave now, they'll be lost.
    val unsavedChangesText: @Composable (() -> Unit) = {

        Text(tr("You have unsaved changes to this alarm. If you leave now, they'll be lost."))
    }

    // Lambda 1: Discard Changes
    val discardChangesAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Discard Changes"), color = MaterialTheme.colorScheme.error)
    }

    // Lambda 2: Keep Editing
    val keepEditingAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Keep Editing"))
    }
}
