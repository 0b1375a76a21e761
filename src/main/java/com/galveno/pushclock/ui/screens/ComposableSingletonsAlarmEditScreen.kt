package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.galveno.pushclock.i18n.tr

/**
 * Labels and dialog texts for leaving the alarm editor. Each lambda is built once, when the object
 * is first used, and then reused. tr is called inside each body, so every label is resolved when
 * it composes. Discard is drawn in the theme's error colour.
 */
object ComposableSingletonsAlarmEditScreen {
    // Lambda 6: Back
    val backAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Back"))
    }

    // Lambda 5: Done
    val doneAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Done"), fontWeight = FontWeight.Bold)
    }

    // Lambda 3: Discard changes?
    val discardDialogText: @Composable (() -> Unit) = {

        Text(tr("Discard changes?"))
    }

    // Lambda 4: You have unsaved changes to this alarm. If you leave now, they'll be lost.
    val unsavedChangesText: @Composable (() -> Unit) = {

        Text(tr("You have unsaved changes to this alarm. If you leave now, they'll be lost."))
    }

    // Lambda 1: Discard Changes
    val discardChangesAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Discard Changes"), color = MaterialTheme.colorScheme.error)
    }

    // Lambda 2: Keep Editing
    val keepEditingAction: @Composable ((RowScope.() -> Unit)) = { // RowScope
        Text(tr("Keep Editing"))
    }
}
