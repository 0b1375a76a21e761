/*
 * Holds at most one toast in Compose state: show replaces any current message, and dismiss clears
 * it, so readers of current recompose on each change.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class ToastHostState {
    private var nextId: Long = 0L

    var current by mutableStateOf<ToastMessage?>(null)
        private set

    fun show(text: String, icon: ImageVector = Icons.Filled.CheckCircle, tint: Color? = null) {
        // Post-increment ids 0, 1, 2… keep repeated identical texts unequal, so each show writes a
        // new state value.
        current = ToastMessage(id = nextId++, text = text, icon = icon, tint = tint)
    }

    fun dismiss() {
        current = null
    }
}
