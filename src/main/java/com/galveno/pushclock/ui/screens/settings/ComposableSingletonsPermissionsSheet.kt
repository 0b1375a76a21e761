/*
 * Holds one composable lambda, created once on this object, that renders the Open Settings label
 * inside a row-scoped slot.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galveno.pushclock.i18n.tr

object ComposableSingletonsPermissionsSheet {
    // "Open Settings" button label
    internal val `lambda$1281473649`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(tr("Open Settings"))
    }
}
