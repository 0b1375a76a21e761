package com.galveno.pushclock.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/*
 * A single pending toast message: a status icon with an optional tint, and a label.
 */
data class ToastMessage(
    val id: Long,
    val text: String,
    val icon: ImageVector,
    val tint: Color?,
)
