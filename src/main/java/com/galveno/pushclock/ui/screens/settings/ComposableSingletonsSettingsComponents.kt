/*
 * Keeps a single composable lambda, created once and reused, whose only step is calling
 * SettingsChevron.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.runtime.Composable

object ComposableSingletonsSettingsComponents {
    internal val `lambda$750329571`: @Composable (() -> Unit) = @Composable {
        SettingsChevron()
    }
}
