/*
 * Builds a scrollable developer panel under a collapsing large top bar. It offers preference
 * toggles, manual event triggers, a permission status list and a read-only view of the resolved
 * permission model. Preference and store flows are collected with the lifecycle, so rows redraw
 * when the stored values emit. Toggles and actions write back through coroutines launched in the
 * composition's scope. The direct permission checks are cached and recomputed only when the
 * statusRefresh counter changes. The permissions sheet is drawn last inside the outer Box so it
 * sits over the whole Scaffold.
 */
package com.galveno.pushclock.ui.dev

import android.Manifest
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.AlarmOff
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LayersClear
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Numbers
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.alarm.AlarmScheduler
import com.galveno.pushclock.alarm.canUseFullScreenIntent
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.onboarding.OnboardingData
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.hasNotificationPermission
import com.galveno.pushclock.permissions.hasPermission
import com.galveno.pushclock.permissions.openAppSettings
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.screens.settings.PermissionsSheet
import com.galveno.pushclock.ui.screens.settings.SettingsRow
import com.galveno.pushclock.ui.screens.settings.SettingsRowDivider
import com.galveno.pushclock.ui.screens.settings.SettingsSection
import com.galveno.pushclock.ui.screens.settings.SettingsToggleRow
import kotlinx.coroutines.launch

/**
 * Developer control panel: dev preference toggles, manual event triggers and an
 * inspector for the resolved permission model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevScreen(
    onOpenMissionTesting: () -> Unit,
) {
    val c = rememberContainer()
    val prefs = c.appPrefs
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // One behavior instance is passed both to the top bar and, through nestedScroll, to the
    // Scaffold; the bar only collapses as the column scrolls because both receive the same object.
    val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // The initial value is shown until the preference flow first emits, so on the first frame both
    // dev toggles read as off whatever is stored.
    val forceAchievement by prefs.devForceAchievement
        .collectAsStateWithLifecycle(initialValue = false)
    val showDummySquad by prefs.devShowDummySquad
        .collectAsStateWithLifecycle(initialValue = false)
    // Until the stored index arrives the Start Screen row shows step 0, because this initial value
    // is used in place of the stored one.
    val onboardingStartIndex by prefs.devOnboardingStartIndex
        .collectAsStateWithLifecycle(initialValue = 0)

    // Evening reminder
    val reminderEnabled by prefs.reminderEnabled.collectAsStateWithLifecycle(initialValue = true)
    // These defaults stand in until the stored values load, so the first frame can show "9:00 PM"
    // even when another time is saved.
    val reminderHour by prefs.reminderHour.collectAsStateWithLifecycle(initialValue = 21)
    val reminderMinute by prefs.reminderMinute.collectAsStateWithLifecycle(initialValue = 0)

    // Plain remembered UI state that is not persisted; it resets to closed whenever this screen
    // leaves composition.
    var onboardingMenuExpanded by remember { mutableStateOf(false) }

    // Bumped on every ON_RESUME so the permission reads below re-run after
    // the user comes back from the system Settings pages `openAppSettings`
    // deep-links to. Without this the rows would keep showing their
    // pre-navigation value.
    var statusRefresh by remember { mutableIntStateOf(0) }
    // Each resume both bumps the local counter, which recomputes the remembered direct checks
    // below, and refreshes the store that feeds the permission model section, so the two sections
    // are re-read together.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        statusRefresh++
        // Re-read the status store so its flows reflect changes made while away.
        c.permissionsStatusStore.refresh()
    }

    // Keyed on nothing, so one scheduler is created per composition and reused on every
    // recomposition.
    val alarmScheduler = remember { AlarmScheduler(context) }
    // Keyed on statusRefresh, so the check runs once per counter value; between bumps the cached
    // result is reused, even if the underlying grant has changed.
    val canScheduleExact = remember(statusRefresh) { alarmScheduler.canScheduleExact() }
    val hasNotificationPermission = remember(statusRefresh) { hasNotificationPermission(context) }
    val hasCanUseFullScreenIntent = remember(statusRefresh) { canUseFullScreenIntent(context) }
    // Camera and microphone use the same generic check with the manifest permission string, while
    // notifications, exact alarms and full-screen intent use dedicated helpers.
    val hasCameraPermission = remember(statusRefresh) {
        hasPermission(context, Manifest.permission.CAMERA)
    }
    val hasMicPermission = remember(statusRefresh) {
        hasPermission(context, Manifest.permission.RECORD_AUDIO)
    }

    // Permission model inspection, read from the live status store.
    val permissionStates by c.permissionsStatusStore.states.collectAsStateWithLifecycle()
    // These collectors take no initial value, which that overload allows only for StateFlow
    // sources, so the current value is available on the first frame.
    val alarmCapabilityStates by c.permissionsStatusStore.alarmCapabilities.collectAsStateWithLifecycle()
    // Only alarm ids are held here; they are turned into names against the alarm list further
    // down.
    val autoDisabled by c.missionPermissionGuard.autoDisabledIds.collectAsStateWithLifecycle()
    val guardEntitled by c.missionPermissionGuard.isEntitled.collectAsStateWithLifecycle()
    val alarms by c.alarmStore.alarms.collectAsStateWithLifecycle()

    var showPermissionsSheet by remember { mutableStateOf(false) }

    // The Box exists so the permissions sheet, added after the Scaffold, is layered above it
    // instead of inside the scrolling column.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
            topBar = {
                LargeTopAppBar(
                    title = { Text("Dev") },
                    scrollBehavior = scroll,
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Debugging
                SettingsSection(title = "Debugging") {
                    // The callback is passed through unchanged, so where Mission Testing leads is
                    // decided by the caller.
                    SettingsRow(
                        icon = Icons.Filled.CameraAlt,
                        title = "Mission Testing",
                        onClick = onOpenMissionTesting,
                    )
                }

                // Previews & Tools
                SettingsSection(title = "Previews & Tools") {
                    // The switch does not keep its own state; checked comes from the preference
                    // flow, so it flips only after the launched write is read back and emitted.
                    SettingsToggleRow(
                        icon = Icons.Filled.Star,
                        title = "Force Achievement Screen",
                        checked = forceAchievement,
                        onCheckedChange = { scope.launch { prefs.setDevForceAchievement(it) } },
                    )
                    SettingsRowDivider()
                    SettingsToggleRow(
                        icon = Icons.Filled.Groups,
                        title = "Show Dummy Squad Feed",
                        checked = showDummySquad,
                        onCheckedChange = { scope.launch { prefs.setDevShowDummySquad(it) } },
                    )
                }

                // Data (Onboarding resumption)
                SettingsSection(title = "Data") {
                    // Wrapping the row and the menu in one Box anchors the DropdownMenu to the
                    // row, so it opens at the row's position.
                    Box {
                        // getOrNull keeps a stored index outside the step list from throwing; for
                        // example index 7 with five steps renders "7. —".
                        SettingsRow(
                            icon = Icons.Filled.Numbers,
                            title = "Start Screen",
                            onClick = { onboardingMenuExpanded = true },
                            trailing = {
                                Text(
                                    text = "$onboardingStartIndex. " +
                                        (OnboardingData.steps.getOrNull(onboardingStartIndex)?.id ?: "—"),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            },
                        )

                        DropdownMenu(
                            expanded = onboardingMenuExpanded,
                            onDismissRequest = { onboardingMenuExpanded = false },
                        ) {
                            // One menu item is shown per onboarding step, numbered by list
                            // position. Picking one closes the menu at once and stores that index
                            // asynchronously, and the trailing text updates when the preference
                            // emits.
                            OnboardingData.steps.forEachIndexed { index, step ->
                                DropdownMenuItem(
                                    text = { Text("$index. ${step.id}") },
                                    onClick = {
                                        onboardingMenuExpanded = false
                                        scope.launch { prefs.setDevOnboardingStartIndex(index) }
                                    },
                                )
                            }
                        }
                    }

                    SettingsRowDivider()
                    // The action is constructed and then invoked in the same expression. It runs
                    // in the composition scope, so leaving the screen cancels a reset that is
                    // still running.
                    SettingsRow(
                        icon = Icons.Filled.Refresh,
                        title = "Restart Onboarding",
                        onClick = {
                            scope.launch { ResetOnboardingAction(prefs)() }
                        },
                    )
                }

                // Events — manual triggers for time-gated surfaces so they can be
                // verified without waiting for the schedule.
                SettingsSection(title = "Events") {
                    // fireNow is called directly on the click, outside any coroutine, and the
                    // toast is shown right after it returns.
                    SettingsRow(
                        icon = Icons.Filled.Alarm,
                        title = "Trigger Streak Reminder",
                        onClick = {
                            c.reminderScheduler.fireNow()
                            Toast.makeText(context, "Reminder fired", Toast.LENGTH_SHORT).show()
                        },
                    )
                }

                // Permissions
                SettingsSection(title = tr("Permissions")) {
                    // Every permission row opens the same app settings page; the ON_RESUME handler
                    // above is what updates these rows once the user returns.
                    PermissionRow(
                        icon = Icons.Filled.Notifications,
                        label = tr("Notifications"),
                        granted = hasNotificationPermission,
                        onClick = { openAppSettings(context) },
                    )
                    SettingsRowDivider()
                    PermissionRow(
                        icon = Icons.Filled.CameraAlt,
                        label = tr("Camera"),
                        granted = hasCameraPermission,
                        onClick = { openAppSettings(context) },
                    )
                    SettingsRowDivider()
                    PermissionRow(
                        icon = Icons.Filled.Alarm,
                        label = "Exact alarms",
                        granted = canScheduleExact,
                        onClick = { openAppSettings(context) },
                    )
                    SettingsRowDivider()
                    PermissionRow(
                        icon = Icons.Filled.Fullscreen,
                        label = "Full-screen intent",
                        granted = hasCanUseFullScreenIntent,
                        onClick = { openAppSettings(context) },
                    )
                    SettingsRowDivider()
                    PermissionRow(
                        icon = Icons.Filled.Mic,
                        label = tr("Microphone"),
                        granted = hasMicPermission,
                        onClick = { openAppSettings(context) },
                    )
                    SettingsRowDivider()
                    // This row has no click handler and only displays the reminder: a formatted
                    // time when enabled, otherwise the translated "Off".
                    SettingsRow(
                        icon = Icons.Filled.Bedtime,
                        title = "Evening reminder",
                        trailing = {
                            Text(
                                if (reminderEnabled) formatClock(reminderHour, reminderMinute) else tr("Off"),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                    )
                }

                // Permission model — the resolved runtime state.
                SettingsSection(title = "Permission model") {
                    // The flag places dividers between rows but not before the first one; three
                    // entries produce two dividers.
                    var first = true
                    AppPermission.entries.forEach { permission ->
                        if (!first) SettingsRowDivider()
                        first = false

                        // A permission with no entry in the states map shows "—" instead of a
                        // state label.
                        StateRow(
                            icon = permission.icon,
                            label = permission.title,
                            value = permissionStates[permission]?.label ?: "—",
                        )
                    }

                    // Alarms hide behind an umbrella, so surface the sub-statuses too.
                    alarmCapabilityStates.entries.sortedBy { it.key.ordinal }.forEach { (capability, state) ->
                        SettingsRowDivider()
                        // Sorting by enum ordinal keeps the sub-rows in declaration order whatever
                        // order the map iterates in. Each one is preceded by a divider because it
                        // follows the permission rows.
                        StateRow(
                            icon = capability.icon,
                            label = "  ↳ ${capability.title}",
                            value = state.label,
                        )
                    }

                    SettingsRowDivider()
                    // A false value is labelled "no (inert)" rather than a plain "no".
                    StateRow(
                        icon = Icons.Filled.Lock,
                        label = "Guard entitled",
                        value = if (guardEntitled) "yes" else "no (inert)",
                    )

                    SettingsRowDivider()
                    // An empty set gives "none". Ids are matched to alarm names, and ids with no
                    // matching alarm are dropped. If every id is unmatched, the count is shown
                    // instead; for example two such ids give "2 (stale ids)".
                    StateRow(
                        icon = Icons.Filled.AlarmOff,
                        label = "Auto-disabled alarms",
                        value = autoDisabled.takeIf { it.isNotEmpty() }
                            ?.let { ids ->
                                ids.mapNotNull { id -> alarms.firstOrNull { it.id == id }?.name }
                                    .joinToString(", ")
                                    .ifEmpty { "${ids.size} (stale ids)" }
                            }
                            ?: "none",
                    )
                }

                // Permission actions — ways to reach each state and to make the
                // inspector above re-report.
                SettingsSection(title = "Permission actions") {
                    SettingsRow(
                        icon = Icons.Filled.Shield,
                        title = "Open Permissions Sheet",
                        onClick = { showPermissionsSheet = true },
                    )
                    SettingsRowDivider()
                    // As with the other actions, the action object is built and invoked inside the
                    // composition scope, so leaving the screen cancels it.
                    SettingsRow(
                        icon = Icons.Filled.Refresh,
                        title = "Force Reconcile",
                        onClick = {
                            scope.launch { ReconcileAction(c, context)() }
                        },
                    )
                    SettingsRowDivider()
                    // Bumping statusRefresh here re-runs the remembered checks at once, without
                    // waiting for a resume. The long toast duration leaves time to read the adb
                    // command.
                    SettingsRow(
                        icon = Icons.Filled.RestartAlt,
                        title = "Reset asked-state",
                        onClick = {
                            c.permissionsStatusStore.clearAskedForTesting()
                            statusRefresh++
                            Toast.makeText(
                                context,
                                "Cleared. Pair with: adb shell pm reset-permissions",
                                Toast.LENGTH_LONG,
                            ).show()
                        },
                    )
                    // Shown directly under the reset row, with its own padding, as inline help
                    // rather than as a separate row.
                    Text(
                        text = "Makes every runtime permission read \"Not Set\" again. This only clears our " +
                            "record that we asked — Android's grant state is separate, so run " +
                            "`adb shell pm reset-permissions` too or a permanently-denied permission " +
                            "will show Not Set while its dialog still refuses to appear.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
                    )
                    SettingsRowDivider()
                    // This clears the guard's claims without resetting statusRefresh, since the
                    // direct permission checks do not depend on those claims.
                    SettingsRow(
                        icon = Icons.Filled.LayersClear,
                        title = "Clear guard claims",
                        onClick = {
                            scope.launch { ClearClaimsAction(c, context)() }
                        },
                    )
                    Text(
                        text = "Drops the guard's record of which alarms it switched off, without changing any " +
                            "alarm. Badges disappear until the next reconcile re-claims whatever is still blocked. " +
                            "Note the live-alarm re-ring detour can't be exercised from here — LocalLiveAlarmId " +
                            "is null outside AlarmActivity, so that needs a real alarm set a minute out.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
                    )
                }

            }
        }

        // The sheet stays composed while the flag is true; its onDismiss resets the flag, which
        // removes it from the tree.
        if (showPermissionsSheet) {
            PermissionsSheet(
                onDismiss = { showPermissionsSheet = false },
            )
        }
    }

}

/** A read-only inspector row: what the running app resolved, not a control. */
@Composable
private fun StateRow(
    icon: ImageVector,
    label: String,
    value: String,
) {
    // No onClick is passed, so the row displays a value but offers no action.
    SettingsRow(
        icon = icon,
        title = label,
        trailing = {
            Text(
                text = value,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
}

/**
 * A clickable permission row whose trailing text is "Granted" in the primary color or "Denied" in
 * the error color.
 */
@Composable
private fun PermissionRow(
    icon: ImageVector,
    label: String,
    granted: Boolean,
    onClick: () -> Unit,
) {
    SettingsRow(
        icon = icon,
        title = label,
        onClick = onClick,
        trailing = {
            Text(
                text = if (granted) "Granted" else "Denied",
                style = MaterialTheme.typography.bodySmall,
                color = if (granted)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.error,
            )
        },
    )
}

/**
 * Converts a 24-hour time, expected in 0–23, to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM and
 * 13 becomes 1 PM.
 */
private fun formatClock(hour: Int, minute: Int): String {
    val ampm = if (hour < 12) "AM" else "PM"
    val h = when {
        hour == 0 -> 12
        hour > 12 -> hour - 12
        else -> hour
    }
    // %02d zero-pads the minute, so hour 9 and minute 5 format as "9:05 AM".
    return "%d:%02d %s".format(h, minute, ampm)
}
