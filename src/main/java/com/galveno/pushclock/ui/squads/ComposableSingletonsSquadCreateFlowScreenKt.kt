/*
 * Holds two ready-made composable labels for row content: a plain translated "Cancel" and a
 * semi-bold translated "Done". Both are fields of one object, so each lambda is created once.
 */
@file:Suppress("UnusedElement", "UnusedReceiverParameter")

package com.galveno.pushclock.ui.squads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.galveno.pushclock.i18n.tr

internal object ComposableSingletonsSquadCreateFlowScreenKt {

    /**
     * The RowScope receiver means this can only be invoked inside row content, such as a button's
     * content slot.
     */
    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda1499443039: @Composable RowScope.() -> Unit = {
        Text(text = tr("Cancel"))
    }

    /**
     * The semi-bold weight sets this label apart from the plain Cancel label.
     */
    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda942458808: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Done"),
            fontWeight = FontWeight.SemiBold
        )
    }
}
