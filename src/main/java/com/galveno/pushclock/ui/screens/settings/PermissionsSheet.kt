/*
 * Renders a sheet listing permissions that are not yet granted, fed by two state flows from a
 * permissions store: one maps each permission to its state and the other maps each alarm
 * capability to its state. Critical permissions go in the first card and optional ones in a second
 * card. Unmet alarm capabilities are nested under the Alarms row. On every resume the store is
 * refreshed and reconcilePermissions is launched. A LaunchedEffect keyed on the state map calls
 * onDismiss once the store has reported states and no targeted permission is left. Permission rows
 * request through their remembered handle. Capability rows either launch the notification runtime
 * request or open that capability's fix screen.
 */
package com.galveno.pushclock.ui.screens.settings

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.permissions.AlarmCapability
import com.galveno.pushclock.permissions.AppPermission
import com.galveno.pushclock.permissions.PermissionRequestHandle
import com.galveno.pushclock.permissions.PermissionState
import com.galveno.pushclock.permissions.rememberPermissionRequest
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberPermissionGuard
import com.galveno.pushclock.ui.rememberPermissionsStore
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.IOSSystemGreen
import com.galveno.pushclock.ui.theme.IOSSystemRed
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import kotlinx.coroutines.launch

/**
 * Lists the permissions that aren't granted yet: critical ones in the first
 * card, optional ones below. The sheet dismisses itself once nothing is left
 * to show. `focus` limits it to a subset of permissions.
 */
@Composable
fun PermissionsSheet(focus: Set<AppPermission>? = null, onDismiss: () -> Unit) {
  val permissions = rememberPermissionsStore()
  val guard = rememberPermissionGuard()
  val scope = rememberCoroutineScope()
  // Map from permission to its state. A missing key counts as not granted in the `visible` filter
  // and as NOT_DETERMINED in the rows, so with an empty map every targeted permission is listed.
  val snapshots by permissions.states.collectAsStateWithLifecycle()
  val alarmCapabilities by permissions.alarmCapabilities.collectAsStateWithLifecycle()

  // Rows look their handle up with getValue, so every permission that can become visible needs an
  // entry here. The four remember calls run in the same order on every composition, which keeps
  // each handle stable across recompositions.
  val requests = mapOf(
    AppPermission.ALARMS to rememberPermissionRequest(AppPermission.ALARMS),
    AppPermission.CAMERA to rememberPermissionRequest(AppPermission.CAMERA),
    AppPermission.MICROPHONE to rememberPermissionRequest(AppPermission.MICROPHONE),
    AppPermission.LOCATION to rememberPermissionRequest(AppPermission.LOCATION),
  )

  // The grant result itself is ignored. The callback only asks the store to refresh, and any
  // change then reaches the sheet through the state flows.
  val notificationLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { permissions.refresh() }

  // Re-read on resume: permissions may have changed in system Settings.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    // The store is refreshed first, then the reconcile coroutine is started.
    permissions.refresh()
    // reconcilePermissions runs in the composition's scope, so it is cancelled if the sheet leaves
    // composition first.
    scope.launch { reconcilePermissions(guard) }
  }

  // `focus` limits the sheet to the permissions a specific moment needs.
  val target = focus ?: AppPermission.entries.toSet()
  // Order follows AppPermission.entries, not the order of `focus`. For example, focus =
  // {MICROPHONE, CAMERA} with CAMERA granted gives [MICROPHONE].
  val visible = AppPermission.entries.filter { it in target && snapshots[it]?.isGranted != true }

  // Close once nothing is left to show — but not on the initial empty snapshot.
  LaunchedEffect(snapshots) {
    // This re-runs each time the state map changes. With focus = emptySet() and an empty map,
    // `visible` is empty but nothing is dismissed until the store reports at least one state.
    if (snapshots.isNotEmpty() && visible.isEmpty()) onDismiss()
  }
  // Each visible permission lands in exactly one of these two lists, split on isCritical.
  val critical = visible.filter { it.isCritical }
  val optional = visible.filterNot { it.isCritical }

  SheetScaffold(onDismiss) {
    Text(tr("Permissions"), style = AppType.title, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    // The sentence is chosen from the exact visible set. For example, {CAMERA, MICROPHONE} gives
    // the combined camera-and-microphone line, while {ALARMS, CAMERA} falls through to the generic
    // line.
    Text(
      tr(needMessage(visible.toSet())),
      style = AppType.body,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      modifier = Modifier.fillMaxWidth(),
    )

    if (critical.isNotEmpty()) {
      PermissionCard {
        // A divider is drawn before every row except the first, so dividers only separate rows.
        critical.forEachIndexed { index, permission ->
          if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
          PermissionRow(
            permission,
            snapshots[permission] ?: PermissionState.NOT_DETERMINED,
            requests.getValue(permission),
          )

          // Unmet alarm-delivery capabilities are listed under the Alarms row,
          // each with its own fix; they are re-checked on resume.
          if (permission == AppPermission.ALARMS) {
            // These rows appear only while ALARMS is visible and critical. Once Alarms is granted,
            // its unmet capabilities are no longer listed here.
            alarmCapabilities
              .entries
              .filter { !it.value.isGranted }
              // Deterministic ordering (not hash order).
              .sortedBy { it.key.ordinal }
              .forEach { (capability, state) ->
                AlarmCapabilityRow(capability, state) {
                  // Only an undetermined notification permission can still be
                  // asked in place; everything else goes to its fix screen.
                  if (capability == AlarmCapability.NOTIFICATIONS &&
                    state == PermissionState.NOT_DETERMINED &&
                    Build.VERSION.SDK_INT >= 33
                  ) {
                    // The permission is recorded as asked before the system dialog opens. The SDK
                    // check matters because POST_NOTIFICATIONS is a runtime permission only from
                    // API 33.
                    permissions.markAsked(Manifest.permission.POST_NOTIFICATIONS)
                    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                  } else permissions.openFix(capability)
                }
              }
          }
        }
      }
    }

    if (optional.isNotEmpty()) {
      Text(
        tr("Optional"),
        style = AppType.label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 12.dp),
      )
      PermissionCard {
        optional.forEachIndexed { index, permission ->
          if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
          PermissionRow(
            permission,
            snapshots[permission] ?: PermissionState.NOT_DETERMINED,
            requests.getValue(permission),
          )
        }
      }
    }

    // After returning from system Settings, the ON_RESUME effect re-reads the states and hides
    // rows that were granted meanwhile.
    OutlinedButton(
      onClick = { permissions.openSystemSettings() },
      modifier = Modifier.fillMaxWidth(),
    ) { Text(tr("Open System Settings")) }

    Text(
      tr("Change any of these later in Settings › Apps › PushClock."),
      style = AppType.subtext,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      modifier = Modifier.fillMaxWidth(),
    )
  }
}

@Composable
private fun PermissionCard(content: @Composable () -> Unit) {
  // The clip comes after cardSurface, so the press feedback of the rows inside is cut to the
  // card's shape.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .cardSurface(AppShapes.card)
      .clip(AppShapes.card),
  ) { content() }
}

@Composable
private fun PermissionRow(
  permission: AppPermission,
  state: PermissionState,
  handle: PermissionRequestHandle,
) {
  // The Alarms row isn't tappable itself; its capability rows carry the fixes.
  val onTap: (() -> Unit)? = if (permission == AppPermission.ALARMS) null else handle::request
  // The pressable modifier is added only when onTap is set, so the Alarms row gets neither tap
  // handling nor haptics.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .let { if (onTap != null) it.pressable(haptic = Haptics.select, onClick = onTap) else it }
      .padding(horizontal = Spacing.lg, vertical = Spacing.md),
    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    verticalAlignment = Alignment.Top,
  ) {
    // The tint is the warning colour for both DENIED and NOT_DETERMINED, and the muted colour only
    // when granted.
    Icon(
      permission.icon,
      contentDescription = null,
      tint = if (!state.isGranted) NotSetOrange else MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.size(24.dp),
    )
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr(permission.title), style = AppType.headline)
        StatusPill(state)
      }
      Text(
        tr(permission.detail),
        style = AppType.subtext,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // The chevron follows onTap, marking exactly the rows that respond to taps.
    if (onTap != null) {
      Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        modifier = Modifier.size(20.dp).align(Alignment.CenterVertically),
      )
    }
  }
}

@Composable
private fun AlarmCapabilityRow(capability: AlarmCapability, state: PermissionState, onFix: () -> Unit) {
  // Whole row is the hit target.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .pressable(haptic = Haptics.select, onClick = onFix)
      .padding(start = 46.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    Icon(
      capability.icon,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.size(20.dp),
    )
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr(capability.title), style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold))
        StatusPill(state)
      }
      Text(
        tr(capability.detail),
        style = AppType.caption,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    Icon(
      Icons.AutoMirrored.Filled.KeyboardArrowRight,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
      modifier = Modifier.size(18.dp).align(Alignment.CenterVertically),
    )
  }
}

@Composable
private fun StatusPill(state: PermissionState) {
  // The when covers all three states with no else branch, so a new PermissionState value needs a
  // colour here before this compiles.
  val tint = when (state) {
    PermissionState.GRANTED -> IOSSystemGreen
    PermissionState.DENIED -> IOSSystemRed
    PermissionState.NOT_DETERMINED -> NotSetOrange
  }
  // NOT_DETERMINED has no icon, so its pill shows only the label.
  val stateIcon = when (state) {
    PermissionState.GRANTED -> Icons.Filled.Check
    PermissionState.DENIED -> Icons.Filled.Warning
    PermissionState.NOT_DETERMINED -> null
  }
  Row(
    modifier = Modifier
      .clip(CircleShape)
      .background(tint.copy(alpha = 0.15f))
      .padding(horizontal = 8.dp, vertical = 3.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // When stateIcon is null, no icon slot is emitted at all, so the label sits flush at the
    // pill's left padding.
    stateIcon?.let { Icon(it, contentDescription = null, tint = tint, modifier = Modifier.size(12.dp)) }
    Text(tr(state.label), style = AppType.label, color = tint)
  }
}

/** The warning tint for an unresolved "not set" state. */
private val NotSetOrange: Color
  /**
   * The getter is composable and reads AppTheme.current on each access, so the colour follows the
   * active theme rather than being fixed once.
   */
  @Composable get() = AppTheme.current.warning

/**
 * The opener's sentence, keyed off the exact set of permissions shown.
 */
private fun needMessage(shown: Set<AppPermission>): String = when (shown) {
  // The match uses set equality, so element order doesn't matter. Only these four exact sets get a
  // specific sentence, and any other combination, including the empty set, gets the generic one.
  setOf(AppPermission.ALARMS) -> "PushClock can't ring until you turn this back on."
  setOf(AppPermission.CAMERA) -> "PushClock needs camera access."
  setOf(AppPermission.MICROPHONE) -> "PushClock needs microphone access."
  setOf(AppPermission.CAMERA, AppPermission.MICROPHONE) -> "PushClock needs camera and microphone access."
  else -> "PushClock needs a few permissions to wake you up."
}
