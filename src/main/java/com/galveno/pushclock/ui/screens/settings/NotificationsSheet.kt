/*
 * Renders the reminder notification settings as a sheet. It reads each setting from the preference
 * flows and writes changes back through suspend setters launched in the composable's coroutine
 * scope. Each write is followed by a scheduler reschedule in the same coroutine, so rescheduling
 * starts only after the setter returns. A master switch dims the grouped controls and disables
 * them. The alarm reminder time is picked on a wheel, held locally and committed to preferences
 * after a debounce, while formatTime renders it in the device's short time format.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberHapticPerformer
import com.galveno.pushclock.ui.components.WheelTimePicker
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import com.galveno.pushclock.ui.theme.Spacing

import java.text.DateFormat
import java.util.Calendar

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Quiet period after the last wheel change before the time is written; any change inside this
 * window restarts the effect and cancels the pending commit.
 */
private const val TIME_COMMIT_DEBOUNCE_MS = 400L

@Composable
fun NotificationsSheet(onDismiss: () -> Unit) {
    val container = rememberContainer()
    val prefs = container.appPrefs
    val scope = rememberCoroutineScope()

    // These initial values are shown until each flow emits, so the sheet can briefly render master
    // on, alarm reminder on, sleep reminder off and 21:00.
    val masterEnabled by prefs.remindersMasterEnabled.collectAsStateWithLifecycle(initialValue = true)
    val reminderEnabled by prefs.reminderEnabled.collectAsStateWithLifecycle(initialValue = true)
    val sleepEnabled by prefs.sleepReminderEnabled.collectAsStateWithLifecycle(initialValue = false)
    val hour by prefs.reminderHour.collectAsStateWithLifecycle(initialValue = 21)
    val minute by prefs.reminderMinute.collectAsStateWithLifecycle(initialValue = 0)

    // Push the latest reminder settings to the scheduler.
    fun reschedule() {
        container.reminderScheduler.reschedule()
    }

    SheetScaffold(onDismiss) {
        Text(
            tr("Notifications"),
            style = AppType.title,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        ToggleCard(
            title = tr("Reminders"),
            subtitle = tr("Turn off to silence everything PushClock sends. Your alarms still ring."),
            checked = masterEnabled,
            onCheckedChange = { enabled ->
                scope.launch {
                    // Setter and reschedule share one launched coroutine, keeping them in order;
                    // separate launches would let reschedule run before the new value is stored.
                    prefs.setRemindersMasterEnabled(enabled)
                    reschedule()
                }
            },
        )

        // The whole gated group fades to half opacity when the master switch is off; the controls
        // inside also receive enabled flags derived from masterEnabled, so they stop reacting as
        // well as looking dimmed.
        val gatedAlpha by animateFloatAsState(if (masterEnabled) 1f else 0.5f, label = "gated")
        Column(
            modifier = Modifier.alpha(gatedAlpha),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Column(modifier = Modifier.fillMaxWidth().cardSurface()) {
                ToggleRow(
                    title = tr("Alarm Reminders"),
                    subtitle = tr("A nightly check that tomorrow's alarm is set."),
                    checked = reminderEnabled,
                    onCheckedChange = { enabled ->
                        scope.launch {
                            prefs.setReminderEnabled(enabled)
                            reschedule()
                        }
                    },
                    enabled = masterEnabled,
                )
                RemindTimeRow(
                    hour = hour,
                    minute = minute,
                    enabled = masterEnabled && reminderEnabled,
                    onCommit = { h, m ->
                        scope.launch {
                            prefs.setReminderTime(h, m)
                            reschedule()
                        }
                    },
                )
            }

            ToggleCard(
                title = tr("Sleep Reminder"),
                subtitle = tr("A nudge to start winding down."),
                checked = sleepEnabled,
                onCheckedChange = { enabled ->
                    scope.launch {
                        prefs.setSleepReminderEnabled(enabled)
                        reschedule()
                    }
                },
                enabled = masterEnabled,
            )
        }
    }
}

@Composable
private fun ToggleCard(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // Same row as inside the grouped card, but given its own card surface so it stands as a
    // separate block.
    Column(modifier = Modifier.fillMaxWidth().cardSurface()) {
        ToggleRow(title, subtitle, checked, onCheckedChange, enabled)
    }
}

@Composable
private fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    val haptic = rememberHapticPerformer()
    // Haptic for a row tap is chosen for the state the tap moves to (!checked), matching the
    // Switch callback, which uses the new value it receives.
    val tap = Haptics.toggle(!checked)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(enabled = enabled, haptic = tap) { onCheckedChange(!checked) }
            .padding(Spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs), modifier = Modifier.weight(1f)) {
            Text(title, style = AppType.headline)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.subtext)
        }
        Switch(
            checked = checked,
            onCheckedChange = { on ->
                haptic(Haptics.toggle(on))
                onCheckedChange(on)
            },
            enabled = enabled,
        )
    }
}

@Composable
private fun RemindTimeRow(
    hour: Int,
    minute: Int,
    enabled: Boolean,
    onCommit: (Int, Int) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Keyed on the stored values: when a committed time flows back through hour or minute, the
    // local selection is recreated from it and matches the stored time again.
    var selectedHour by remember(hour) { mutableIntStateOf(hour) }
    var selectedMinute by remember(minute) { mutableIntStateOf(minute) }

    // Collapses the picker whenever the row becomes disabled, so it cannot stay open while the row
    // is greyed out.
    LaunchedEffect(enabled) {
        if (!enabled) {
            expanded = false
        }
    }

    // Debounce wheel changes before committing the new time.
    LaunchedEffect(selectedHour, selectedMinute) {
        // Nothing to commit when the selection equals the stored time, as on first composition or
        // after a commit has flowed back. Example: wheel moves to 22:15, then 22:30 within 400 ms;
        // the first effect is cancelled and only 22:30 is written.
        if (selectedHour == hour && selectedMinute == minute) {
            return@LaunchedEffect
        }
        delay(TIME_COMMIT_DEBOUNCE_MS)
        onCommit(selectedHour, selectedMinute)
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressable(enabled = enabled) { expanded = !expanded }
                .padding(horizontal = Spacing.lg)
                .padding(bottom = Spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("Remind me at"), style = AppType.body, modifier = Modifier.weight(1f))
            // Shows the local selection rather than the stored time, so the label follows the
            // wheel immediately, before the debounced commit.
            Text(formatTime(selectedHour, selectedMinute), color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppType.body)
        }
        AnimatedVisibility(expanded) {
            // The wheel starts from the stored hour and minute; each change only updates the local
            // selection, which the debounce effect then picks up.
            WheelTimePicker(
                hour,
                minute,
                modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.sm),
                itemHeight = 22f,
            ) { h, m ->
                selectedHour = h
                selectedMinute = m
            }
        }
    }
}

private fun formatTime(hour: Int, minute: Int): String {
    // Locale-dependent short time format.
    val cal = Calendar.getInstance()
    // Only hour and minute are replaced on the current date and time; the other fields remain but
    // the short format shows only the time. Example: 21 and 5 give "9:05 PM" in a US English
    // locale or "21:05" in a 24-hour locale.
    cal.set(Calendar.HOUR_OF_DAY, hour)
    cal.set(Calendar.MINUTE, minute)
    return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.time)
}
