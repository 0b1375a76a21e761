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
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val alarm = items[index]
        // Reading both state values here makes this item recompose when either changes.
        val permissionMap = permissionStates.value
        val autoDisabled = autoDisabledIds.value
        // The permission map and disabled set are keys only to force a recheck when either
        // changes; the guard call takes just the alarm.
        val alarmMissions = remember(alarm, permissionMap, autoDisabled) {
            guard.needsPermissionFix(alarm)
        }
        val onDelete = remember(alarm) {
            { alarmPendingDeletion.value = alarm }
        }
        SwipeToDeleteAlarm(onDelete) {
            // Keyed on alarm so a new alarm instance gets a fresh lambda, not one holding an
            // outdated isEnabled.
            val toggle = remember(alarm, store, toast, context) {
                {
                    // The new value comes from the captured alarm at click time, not from the
                    // store.
                    val next = !alarm.isEnabled
                    store.setEnabled(alarm.id, next)
                    showAlarmToggleToast(toast, context, alarm, next)
                }
            }
            val edit = remember(onEditAlarm, alarm) { { onEditAlarm(alarm.id) } }
            // Both badge values stay null when no mission needs a permission fix.
            val badgeLabel = if (alarmMissions.isEmpty()) null
            else MissionPermissionCopy.badgeLabel(alarmMissions)
            val badgeDescription = if (alarmMissions.isEmpty()) null
            else tr(MissionPermissionCopy.badgeAccessibilityLabel(alarmMissions))
            val permissionBadgeClick = remember(alarmPermissionBlocked, alarmMissions) {
                {
                    // A blocked alarm permission takes precedence over the per-mission
                    // permissions.
                    val focus = if (alarmPermissionBlocked) {
                        setOf(AppPermission.ALARMS)
                    } else {
                        alarmMissions.map(::appPermission).toSet()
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
