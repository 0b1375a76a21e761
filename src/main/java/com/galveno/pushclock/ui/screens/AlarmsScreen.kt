/*
 * Renders the alarm list screen. Alarms come from the container's AlarmStore, permission grants
 * from the permissions status store and auto-disabled ids from the mission permission guard, and
 * all of them go to AlarmItemContent, which builds one swipeable AlarmCard per row. Three pieces
 * of screen state link the parts: showAddChoice opens the add dialog, alarmPendingDeletion holds
 * the alarm a swipe asked to delete until the dialog confirms or cancels, and a non-empty
 * permissionFocus opens the PermissionsSheet. Switch flips and confirmed deletes write straight to
 * the store, and the list redraws from the store's flow. Permission states are refreshed on each
 * resume so the badges follow changes made in system settings.
 */
package com.galveno.pushclock.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galveno.pushclock.data.AlarmStore
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.MissionPermission
import com.galveno.pushclock.permissions.MissionPermissionCopy
import com.galveno.pushclock.permissions.MissionPermissionGuard
import com.galveno.pushclock.permissions.appPermission
import com.galveno.pushclock.ui.components.ToastHostState
import com.galveno.pushclock.ui.components.showAlarmToggleToast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AlarmOn
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.ui.components.AlarmToastKind
import com.galveno.pushclock.ui.components.LocalToastHost
import com.galveno.pushclock.ui.components.MissionIcon
import com.galveno.pushclock.ui.components.showAlarmToast
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.screens.settings.PermissionsSheet
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import kotlinx.coroutines.launch

/**
 * The alarm list. Each alarm has its enable switch, a swipe (or its edit screen) to delete with
 * confirmation, and a badge when a permission keeps it from ringing. The add button asks for a
 * mission alarm or a normal one.
 */
@Composable
fun AlarmsScreen(onAddAlarm: (Boolean) -> Unit, onEditAlarm: (String) -> Unit) {
    val container = rememberContainer()
    val store = container.alarmStore
    val guard = container.missionPermissionGuard
    val context = LocalContext.current
    val toast = LocalToastHost.current
    val alarms by store.alarms.collectAsStateWithLifecycle()
    // Wake-up checks are booked by the app itself and are not listed.
    val items = alarms.filter { !it.isWakeUpCheck }
    // Kept as a State object rather than read once, so the derived map below and
    // alarmPermissionBlocked both see the latest grants.
    val states = container.permissionsStatusStore.states.collectAsStateWithLifecycle()
    val permissionStates = remember {
        // A mission permission maps to true only when its app permission reads GRANTED; a missing
        // entry counts as not granted. derivedStateOf recomputes the map when states changes, and
        // each row uses it as a remember key so its badge is recomputed after a grant changes.
        derivedStateOf { MissionPermission.entries.associateWith { states.value[it.appPermission()]?.isGranted == true } }
    }
    // Each row reads this only as a remember key, so a change in the guard's auto-disabled set
    // re-runs that row's permission check.
    val autoDisabledIds = guard.autoDisabledIds.collectAsStateWithLifecycle()
    // A row's swipe sets this; while it is non-null the delete dialog below is shown for that
    // alarm.
    val alarmPendingDeletion = remember { mutableStateOf<Alarm?>(null) }
    // Non-empty while the permissions sheet is open; the set tells the sheet which permissions to
    // focus on.
    val permissionFocus = remember { mutableStateOf<Set<AppPermission>>(emptySet()) }
    // True for every state but GRANTED, including a missing entry, so NOT_DETERMINED or an absent
    // ALARMS state still puts the lock badge on every card.
    val alarmPermissionBlocked = states.value[AppPermission.ALARMS]?.isGranted != true
    var showAddChoice by remember { mutableStateOf(false) }
    // Returning from system settings may have changed a grant, and the badges read these states.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { container.permissionsStatusStore.refresh() }

    // Rebuilt on each recomposition with the current values and state holders; the lazy list below
    // calls it once per index.
    val itemContent = AlarmItemContent(
        items, permissionStates, autoDisabledIds, guard, alarmPendingDeletion, store, toast, context,
        onEditAlarm, alarmPermissionBlocked, permissionFocus,
    )
    Column(modifier = Modifier.fillMaxSize().background(AppTheme.current.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = Spacing.screenMargin, end = Spacing.sm, top = Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("Alarms"), style = AppType.largeTitle, modifier = Modifier.weight(1f))
            IconButton(onClick = { showAddChoice = true }) {
                Icon(Icons.Filled.Add, contentDescription = tr("Add Alarm"))
            }
        }
        // The empty-state block sits above the list, and the list still renders, with zero items.
        if (items.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(Spacing.xl),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                Text(tr("No alarm set"), style = AppType.heading)
                Text(
                    tr("Add an anti-snooze alarm to start your morning right."),
                    style = AppType.subtext,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TextButton(onClick = { showAddChoice = true }) { Text(tr("Add Alarm"), fontWeight = FontWeight.SemiBold) }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = Spacing.screenMargin, vertical = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Each row hands its LazyItemScope and index to itemContent; the key is built from
            // each alarm's id selector over the same filtered items.
            items(
                count = items.size,
                key = ItemKeyFunction({ it.id }, items),
                contentType = ItemContentTypeFunction(NullItemKey, items),
            ) { index -> itemContent(this, index) }
        }
    }

    // Either choice closes the dialog before calling onAddAlarm, with true for a mission alarm and
    // false for a normal one.
    if (showAddChoice) {
        AlertDialog(
            onDismissRequest = { showAddChoice = false },
            title = { Text(tr("Add Alarm")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    AddChoiceRow(Icons.Filled.AlarmOn, tr("Mission Alarm"), tr("Complete a wake-up mission to dismiss")) {
                        showAddChoice = false
                        onAddAlarm(true)
                    }
                    AddChoiceRow(Icons.Filled.NotificationsActive, tr("Normal Alarm"), tr("A plain alarm you can just dismiss")) {
                        showAddChoice = false
                        onAddAlarm(false)
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showAddChoice = false }) { Text(tr("Cancel")) } },
        )
    }

    // The pending alarm is cleared before the delete so the dialog closes at once; the captured
    // alarm still supplies the toast after it has left the store.
    alarmPendingDeletion.value?.let { alarm ->
        AlarmDeleteDialog(
            onConfirm = {
                alarmPendingDeletion.value = null
                store.delete(alarm.id)
                toast.showAlarmToast(context, alarm, AlarmToastKind.Deleted)
            },
            onDismiss = { alarmPendingDeletion.value = null },
        )
    }

    // Dismissing resets the focus to an empty set, which removes the sheet from composition.
    if (permissionFocus.value.isNotEmpty()) {
        PermissionsSheet(focus = permissionFocus.value, onDismiss = { permissionFocus.value = emptySet() })
    }
}

@Composable
private fun AddChoiceRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().cardSurface().pressable(onClick = onClick).padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // The icon is decorative, so it has no content description; the title text next to it
        // carries the meaning.
        Icon(icon, contentDescription = null, tint = AppTheme.current.accent)
        Column {
            Text(title, style = AppType.headline)
            Text(subtitle, style = AppType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** "Delete Alarm?" with a destructive Delete; shared by the list and the editor. */
@Composable
internal fun AlarmDeleteDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Only onConfirm deletes. Both Cancel and a tap outside call onDismiss, so the caller decides
    // what state to clear.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Delete Alarm?")) },
        text = { Text(tr("This alarm will be permanently removed.")) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(tr("Delete"), color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Cancel")) } },
    )
}

/** Swiping the row from end to start asks to delete it; the row springs back either way. */
@Composable
fun SwipeToDeleteAlarm(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // snapTo suspends, so it needs a coroutine scope tied to this composable.
    val scope = rememberCoroutineScope()
    val state = rememberSwipeToDismissBoxState()
    // Only end-to-start swipes dismiss. Dismissal does not remove the row: onDelete only asks, and
    // the state snaps back to Settled so the card is in place if the user cancels. A confirmed
    // delete removes it through the store's list instead.
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(
                modifier = Modifier.fillMaxSize().clip(AppShapes.card).background(MaterialTheme.colorScheme.error).padding(end = Spacing.xl),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Icon(Icons.Filled.Delete, contentDescription = tr("Delete"), tint = MaterialTheme.colorScheme.onError)
            }
        },
        onDismiss = {
            onDelete()
            scope.launch { state.snapTo(SwipeToDismissBoxValue.Settled) }
        },
    ) {
        content()
    }
}

/**
 * One alarm: time, name and repeat, its missions, the enable switch, and a badge that opens the
 * permissions when the alarm can't ring ([badgeLabel] arrives untranslated, [badgeDescription]
 * translated).
 */
@Composable
fun AlarmCard(
    alarm: Alarm,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    alarmPermissionBlocked: Boolean,
    badgeLabel: String?,
    badgeDescription: String?,
    onPermissionBadgeClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().cardSurface().pressable(onClick = onEdit).padding(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A disabled alarm dims its text column to half opacity, while the switch stays fully
        // opaque.
        Column(
            modifier = Modifier.weight(1f).alpha(if (alarm.isEnabled) 1f else 0.5f),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Text(alarm.timeString, style = AppType.stat(36.sp))
            Text(
                tr(alarm.name) + " · " + tr(alarm.repeatDescription),
                style = AppType.subtext,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            // Mission icons show only for a mission alarm that has at least one mission.
            if (alarm.requiresMission && alarm.missions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    alarm.missions.forEach { MissionIcon(it.method, size = 20.dp) }
                }
            }
            // The alarm-permission block takes precedence. With it, the badge shows a lock, "Needs
            // permission" and a fixed description; otherwise it shows a warning with badgeLabel
            // translated here and badgeDescription as given. For example, blocked with badgeLabel
            // set still shows the lock text.
            if (alarmPermissionBlocked || badgeLabel != null) {
                // Used as the badge's semantics so screen readers hear the full sentence rather
                // than the short label.
                val description = if (alarmPermissionBlocked) tr("Alarm access is off. Open permissions.") else badgeDescription.orEmpty()
                Row(
                    modifier = Modifier
                        .padding(top = Spacing.xs)
                        .clip(CircleShape)
                        .background(AppTheme.current.warning.copy(alpha = 0.18f))
                        .pressable(onClick = onPermissionBadgeClick)
                        .semantics { contentDescription = description }
                        .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                ) {
                    Icon(
                        if (alarmPermissionBlocked) Icons.Filled.Lock else Icons.Filled.Warning,
                        contentDescription = null,
                        tint = AppTheme.current.warning,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        tr(if (alarmPermissionBlocked) "Needs permission" else badgeLabel.orEmpty()),
                        style = AppType.label,
                        color = AppTheme.current.warning,
                    )
                }
            }
        }
        // The switch's new checked value is ignored; onToggle derives the new state by flipping
        // the alarm's own isEnabled.
        Switch(checked = alarm.isEnabled, onCheckedChange = { onToggle() })
    }
}

/** Item content of the alarms list: one swipeable alarm card per entry. */
class AlarmItemContent(
    private val items: List<Alarm>,
    private val permissionStates: State<Map<MissionPermission, Boolean>>,
    private val autoDisabledIds: State<Set<String>>,
    private val guard: MissionPermissionGuard,
    private val alarmPendingDeletion: MutableState<Alarm?>,
    private val store: AlarmStore,
    private val toast: ToastHostState,
    private val context: Context,
    private val onEditAlarm: (String) -> Unit,
    private val alarmPermissionBlocked: Boolean,
    private val permissionFocus: MutableState<Set<AppPermission>>
) {
    /**
     * Looks up the alarm at index and builds the row's callbacks. Each remembered lambda is
     * rebuilt when its keys change, so a new Alarm instance from the store gives fresh callbacks
     * that read its current fields.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val alarm = items[index]
        val permissionMap = permissionStates.value
        val autoDisabled = autoDisabledIds.value
        // permissionMap and autoDisabled are not passed to needsPermissionFix; as keys they make
        // the check re-run when a grant or the auto-disabled set changes, not only when the alarm
        // changes.
        val alarmMissions = remember(alarm, permissionMap, autoDisabled) {
            guard.needsPermissionFix(alarm)
        }
        // A swipe only marks this alarm as pending; the screen's dialog performs the delete.
        val onDelete = remember(alarm) {
            { alarmPendingDeletion.value = alarm }
        }
        SwipeToDeleteAlarm(onDelete) {
            val toggle = remember(alarm, store, toast, context) {
                {
                    // For example, an enabled alarm gives next = false, so setEnabled(id, false)
                    // runs and the toast receives false.
                    val next = !alarm.isEnabled
                    store.setEnabled(alarm.id, next)
                    toast.showAlarmToggleToast(context, alarm, next)
                }
            }
            val edit = remember(onEditAlarm, alarm) { { onEditAlarm(alarm.id) } }
            // An empty result means nothing needs fixing, so there is no badge label or
            // description. The label stays untranslated here because AlarmCard translates it.
            val badgeLabel = if (alarmMissions.isEmpty()) null
            else MissionPermissionCopy.badgeLabel(alarmMissions)
            val badgeDescription = if (alarmMissions.isEmpty()) null
            else tr(MissionPermissionCopy.badgeAccessibilityLabel(alarmMissions))
            val permissionBadgeClick = remember(alarmPermissionBlocked, alarmMissions) {
                {
                    // A blocked alarm permission wins, and the sheet focuses on ALARMS alone.
                    // Otherwise it focuses on the app permissions behind the flagged missions, and
                    // the set merges missions that share one permission.
                    val focus = if (alarmPermissionBlocked) {
                        setOf(AppPermission.ALARMS)
                    } else {
                        alarmMissions.map { it.appPermission() }.toSet()
                    }
                    permissionFocus.value = focus
                }
            }
            AlarmCard(
                alarm,
                toggle,
                edit,
                alarmPermissionBlocked,
                badgeLabel,
                badgeDescription,
                permissionBadgeClick
            )
        }
    }
}
