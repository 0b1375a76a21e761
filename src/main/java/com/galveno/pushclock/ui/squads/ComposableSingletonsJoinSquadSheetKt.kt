/*
 * Holds one shared composable that draws the translated caption "Your name, as your squad sees it"
 * centred across the full width. It is kept as a field of a singleton object, so one instance is
 * created and reused.
 */
@file:Suppress("UnusedElement", "UnusedReceiverParameter")

package com.galveno.pushclock.ui.squads

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.galveno.pushclock.i18n.tr

internal object ComposableSingletonsJoinSquadSheetKt {

    @JvmField
    @Suppress("UnusedElement", "UnusedReceiverParameter")
internal val lambda1964721030: @Composable () -> Unit = {
        Text(
            text = tr("Your name, as your squad sees it"),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}
