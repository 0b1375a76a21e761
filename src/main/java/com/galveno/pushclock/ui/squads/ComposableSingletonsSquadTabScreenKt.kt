@file:Suppress("UnusedElement", "UnusedReceiverParameter")

package com.galveno.pushclock.ui.squads

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.galveno.pushclock.i18n.tr

/**
 * These lambdas capture nothing and are created once, together with the object.
 */
internal object ComposableSingletonsSquadTabScreenKt {

    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda1411943463: @Composable () -> Unit = {
        Text(
            text = tr("Squad"),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Filling the width lets TextAlign.Center place the text in the middle of its container.
     * Without that, the text box is only as wide as the text.
     */
    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda1853587539: @Composable () -> Unit = {
        Text(
            text = tr("8-letter code"),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}
