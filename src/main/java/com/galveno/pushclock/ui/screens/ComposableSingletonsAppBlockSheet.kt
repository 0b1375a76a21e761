/*
 * Supplies fixed composable lambdas for a close icon and four button labels. Every visible string
 * and the icon's content description pass through tr before display.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.galveno.pushclock.i18n.tr

/**
 * Apart from the close icon, which takes no receiver, each lambda takes a RowScope receiver to
 * match row-scoped button content. The Set and Done labels are bold, while the two Cancel lambdas
 * are plain and otherwise identical.
 */
object ComposableSingletonsAppBlockSheet {
    // Lambda 1: Close
    val closeIcon: @Composable (() -> Unit) = {

        Icon(Icons.Filled.Close, contentDescription = tr("Close"))
    }

    // Lambda 2: Cancel
    val cancelAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Cancel"))
    }

    // Lambda 3: Set
    val setAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Set"), fontWeight = FontWeight.Bold)
    }

    // Lambda 4: Cancel
    val cancelDialogAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Cancel"))
    }

    // Lambda 5: Done
    val doneAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Done"), fontWeight = FontWeight.Bold)
    }
}
