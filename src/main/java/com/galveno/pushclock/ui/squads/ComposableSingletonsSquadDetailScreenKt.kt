/*
 * Holds fixed, parameterless composable fragments for the squad detail screen: a back icon,
 * translated text labels and one that draws nothing. Each is a field of a single object, so it is
 * created once and shared.
 */
@file:Suppress("UnusedElement", "UnusedReceiverParameter")

package com.galveno.pushclock.ui.squads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galveno.pushclock.i18n.tr

internal object ComposableSingletonsSquadDetailScreenKt {

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and the translated description
     * labels it for accessibility services.
     */
    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda1937116190: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = tr("Back")
        )
    }

    /**
     * Emits no UI when invoked, so any slot given this renders empty.
     */
    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda1062914942: @Composable () -> Unit = {}

    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda1457051085: @Composable RowScope.() -> Unit = {
        Text(text = tr("Cancel"))
    }

    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda542969416: @Composable () -> Unit = {
        Text(text = tr("Leave this squad?"))
    }
}
