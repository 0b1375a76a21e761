/*
 * Describes an installed app by package name, label and optional icon bitmap.
 */
package com.galveno.pushclock.appblock

import androidx.compose.ui.graphics.ImageBitmap

data class InstalledApp(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
)
