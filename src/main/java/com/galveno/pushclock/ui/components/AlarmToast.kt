/*
 * Builds and shows short floating notices about alarm changes and blocked permissions. Extension
 * functions on ToastHostState turn an alarm and a kind into text, an icon and an optional tint,
 * then hand them to show. ToastHost reads the host's current message, dismisses it after a fixed
 * delay and animates the pill in and out. It keeps the last message in local state so the pill
 * still has content while the exit animation runs.
 */
package com.galveno.pushclock.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlarmOff
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.R
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.permissions.MissionPermission
import com.galveno.pushclock.permissions.MissionPermissionCopy
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppThemeStore
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.shadowFloating
import kotlinx.coroutines.delay

/**
 * How long a message stays up before ToastHost calls dismiss on the host.
 */
private const val TOAST_DURATION_MS = 2500L

/**
 * The default builds a new ToastHostState whenever no provider is present, so callers share one
 * host only beneath a provider.
 */
val LocalToastHost = staticCompositionLocalOf { ToastHostState() }

/**
 * Deleted gets a trash icon and Disabled an alarm-off icon, both with no tint. Every other kind
 * gets a check circle in the theme's success colour. A null tint makes ToastPill fall back to
 * onSurfaceVariant.
 */
fun ToastHostState.showAlarmToast(context: Context, alarm: Alarm, kind: AlarmToastKind) {
    val icon = when (kind) {
        AlarmToastKind.Deleted -> Icons.Outlined.Delete
        AlarmToastKind.Disabled -> Icons.Filled.AlarmOff
        else -> Icons.Filled.CheckCircle
    }
    val tint = when (kind) {
        AlarmToastKind.Deleted,
        AlarmToastKind.Disabled -> null
        else -> AppThemeStore.resolved.success
    }
    show(alarmToastMessage(context, alarm, kind), icon, tint)
}

fun ToastHostState.showPermissionBlockedToast(context: Context, missing: Set<MissionPermission>) {
    // The missing permissions are mapped to a message key, which is then translated.
    show(context.tr(MissionPermissionCopy.toastMessage(missing)), Icons.Filled.AlarmOff, tint = null)
}

fun ToastHostState.showAlarmToggleToast(context: Context, alarm: Alarm, enabled: Boolean) {
    // The alarm is copied with the new enabled flag so the text reflects the state after the
    // toggle. True maps to Enabled and its "set for" wording, false to Disabled.
    showAlarmToast(context, alarm.copy(isEnabled = enabled), if (enabled) AlarmToastKind.Enabled else AlarmToastKind.Disabled)
}

/**
 * If nextRingDescription returns null, only the time string is shown. Otherwise the translated
 * description comes first, then a comma, then the time.
 */
private fun alarmToastMessageDetail(alarm: Alarm, context: Context): String =
    listOfNotNull(alarm.nextRingDescription()?.let { context.tr(it) }, alarm.timeString)
        .joinToString(", ")

fun alarmToastMessage(context: Context, alarm: Alarm, kind: AlarmToastKind): String = when (kind) {
    // Created and Enabled share the same "set for" text. Disabled and Deleted use fixed translated
    // phrases with no time.
    AlarmToastKind.Created,
    AlarmToastKind.Enabled -> context.getString(R.string.rem_alarm_set_for, alarmToastMessageDetail(alarm, context))
    AlarmToastKind.Updated -> context.getString(R.string.m_alarm_updated, alarmToastMessageDetail(alarm, context))
    AlarmToastKind.Disabled -> context.tr("Alarm turned off")
    AlarmToastKind.Deleted -> context.tr("Alarm deleted")
}

@Composable
fun ToastHost(
    state: ToastHostState,
    modifier: Modifier = Modifier,
) {
    val active = state.current
    // Retain the last message so the pill stays composed through its exit animation.
    val shown = remember { mutableStateOf<ToastMessage?>(null) }
    val message = active ?: shown.value
    // This runs only after a composition succeeds and only copies non-null messages. After
    // dismiss, shown therefore still holds the old message for the exit animation.
    SideEffect {
        if (active != null) shown.value = active
    }

    // Keyed on the message id, so a new message restarts the full timer even if another is on
    // screen. When current becomes null the effect restarts and does nothing.
    LaunchedEffect(active?.id) {
        if (active != null) {
            delay(TOAST_DURATION_MS)
            state.dismiss()
        }
    }

    AnimatedVisibility(
        visible = active != null,
        modifier = modifier,
        enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { it / 2 },
        exit = fadeOut(tween(200)) + slideOutVertically(tween(200)) { it / 2 },
    ) {
        // message is null only before any toast has been shown.
        message?.let { ToastPill(it) }
    }
}

@Composable
private fun ToastPill(message: ToastMessage) {
    Row(
        modifier = Modifier
            .shadowFloating(shape = CircleShape)
            .background(AppTheme.current.surface, CircleShape)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = message.icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = message.tint ?: MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = message.text,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
