/*
 * Holds fixed composable lambdas, each showing one label translated through tr at composition
 * time, except one that draws nothing. The RowScope ones fit slots that take a RowScope content
 * lambda, such as button content; the others fit plain composable slots.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppType

/**
 * Capture-free composable lambdas used by the dismiss method picker, held as shared singletons.
 */
object ComposableSingletonsDismissMethodPicker {
    val lambda6431433: @Composable () -> Unit = {
        Text(text = tr("Snap This"))
    }

    /**
     * Unlike the other "Done" lambda, this one applies AppType.headline.
     */
    val lambda890240077: @Composable RowScope.() -> Unit = {
        Text(text = tr("Done"), style = AppType.headline)
    }

    val lambda1183141890: @Composable RowScope.() -> Unit = {
        Text(text = tr("Cancel"))
    }

    val lambdaMinus7240359: @Composable () -> Unit = {
        Text(text = tr("e.g. a glass of water"))
    }

    val lambdaMinus830703488: @Composable RowScope.() -> Unit = {
        Text(text = tr("Confirm"))
    }

    /**
     * Empty body; filling this slot shows nothing.
     */
    val lambdaMinus1948783656: @Composable () -> Unit = {
    }

    val lambdaMinus2103511760: @Composable RowScope.() -> Unit = {
        Text(text = tr("Done"))
    }

    /**
     * Same text as the earlier "Cancel" lambda, held separately.
     */
    val lambdaMinus1685623058: @Composable RowScope.() -> Unit = {
        Text(text = tr("Cancel"))
    }
}
