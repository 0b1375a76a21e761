package com.galveno.pushclock.alarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galveno.pushclock.i18n.tr

/**
 * The button label goes through tr(), so it follows the app's translation lookup.
 */
object ComposableSingletonsAlarmActivityKt {
    // Content of the alarm screen's dismiss button.
    internal val dismissButtonContent: @Composable RowScope.() -> Unit = {
        Text(tr("Dismiss"))
    }
}
