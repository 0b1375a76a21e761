/*
 * Holds ready-made composable lambdas for the settings info sheets. There are three Text labels
 * with a RowScope receiver, so they fit row-scoped slots such as a Material3 Button's content, and
 * one block that stacks a SheetHeader above three numbered InfoCards. Each is a val on an object,
 * so it is created once and every read returns the same lambda instance.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galveno.pushclock.i18n.tr

/**
 * Internal visibility limits these lambdas to this module.
 */
object ComposableSingletonsInfoSheets {
    // "Open App Settings" button label
    internal val `lambda$923528762`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(tr("Open App Settings"))
    }

    // "Contact Support" button label
    internal val `lambda$_1635682255`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(tr("Contact Support"))
    }

    // "Open App Settings" button label
    internal val `lambda$808445619`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(tr("Open App Settings"))
    }

    // Workout tutorial content
    internal val `lambda$_773007831`: @Composable (() -> Unit) = @Composable {
        // Emits the header and cards in sequence with no layout of its own, so the caller's
        // enclosing layout decides how they are arranged.
        SheetHeader(
            icon = Icons.Filled.FitnessCenter,
            title = tr("Workout Tutorial"),
            subtitle = "How to set up your phone and get your push-ups counted.",
        )
        InfoCard(
            icon = Icons.Filled.PhoneAndroid,
            title = "1 \u00B7 Set up your phone",
            body = "Prop your phone against something at floor level, lens facing you, so the camera can see your whole body from the side.",
        )
        InfoCard(
            icon = Icons.Filled.FitnessCenter,
            title = "2 \u00B7 Do your push-ups",
            body = "Lower until your chest is near the floor, then push back up to full arm extension. Each full rep is counted automatically.",
        )
        InfoCard(
            icon = Icons.Filled.Lightbulb,
            title = "3 \u00B7 Detection tips",
            body = "Use a well-lit room, keep your full body in frame, and wear clothing that contrasts with the background for the most reliable counting.",
        )
    }
}
