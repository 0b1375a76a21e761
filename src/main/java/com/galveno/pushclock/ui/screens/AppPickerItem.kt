/*
 * Draws one row of an app list: the app's icon, its label, and a switch showing whether its
 * package name is in the shared selected set. Tapping the row or flipping the switch writes a new
 * set into that state, through ToggleAppPackage or SetAppPackage, so every reader of the state
 * recomposes with the change.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.appblock.InstalledApp
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.pressable

@Composable
private fun AppPickerItem(
    items: List<InstalledApp>,
    selected: MutableState<Set<String>>,
    scope: LazyItemScope,
    index: Int,
) {
    // index must lie within items, or this throws.
    val app      = items[index]
    val isOn     = app.packageName in selected.value

    // ToggleAppPackage fixes isOn when it is built, so it is rebuilt whenever isOn changes;
    // otherwise a tap after a switch flip would repeat the old change.
    val toggle      = remember(isOn, app) { ToggleAppPackage(selected, isOn, app) }
    // SetAppPackage takes the wanted state from the switch's argument, so only a new app needs a
    // new instance.
    val setAppPackage = remember(app) { SetAppPackage(selected, app) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(onClick = toggle)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        if (app.icon != null) {
            Image(
                bitmap             = app.icon,
                contentDescription = null,
                modifier           = Modifier.size(36.dp),
            )
        } else {
            // Placeholder circle when the app has no icon
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(AppTheme.current.elevatedFill, CircleShape),
            )
        }
        // weight(1f) gives the label the spare width, which keeps the switch at the row's end.
        Text(app.label, style = AppType.body, modifier = Modifier.weight(1f))
        Switch(checked = isOn, onCheckedChange = setAppPackage)
    }
}
