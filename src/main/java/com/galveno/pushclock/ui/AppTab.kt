/*
 * Defines the app's tabs, each pairing a route string with a display label and a Material filled
 * icon.
 */
package com.galveno.pushclock.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries are declared in the order shown, so ordinal and entries follow it: Home is 0 and Dev is
 * 4.
 */
enum class AppTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
) {
    Home("home", "Home", Icons.Filled.Home),
    Alarms("alarms", "Alarms", Icons.Filled.Alarm),
    Social("social", "Social", Icons.Filled.People),
    Settings("settings", "Settings", Icons.Filled.Settings),
    Dev("dev", "Dev", Icons.Filled.Build),
}
