/*
 * Wraps HorizontalCompletionBadge in a composable that takes no arguments.
 */
package com.galveno.pushclock.ui.mission

import androidx.compose.runtime.Composable

@Composable
fun HorizontalCompletionBadgeContent() {
    HorizontalCompletionBadge()
}
