/*
 * Describes the three capabilities a working alarm depends on, giving each one an icon, a short
 * title and a one-sentence explanation for display.
 */
package com.galveno.pushclock.permissions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

/** A capability-level permission a working alarm needs, with plain-language copy. */
enum class AlarmCapability(
    val icon: ImageVector,
    val title: String,
    val detail: String,
) {
    /**
     * Declaration order is the order of entries, so any list built from them shows exact alarms
     * first, then notifications, then full-screen alerts.
     */
    EXACT_ALARM(
        icon = Icons.Filled.Schedule,
        title = "Exact alarms",
        detail = "Lets PushClock fire at the exact minute you set.",
    ),
    NOTIFICATIONS(
        icon = Icons.Filled.Notifications,
        title = "Notifications",
        detail = "Lets the alarm appear and play. Without this it can't ring at all.",
    ),
    /**
     * The two string pieces join into one sentence at compile time.
     */
    FULL_SCREEN_INTENT(
        icon = Icons.Filled.PhoneAndroid,
        title = "Full-screen alerts",
        detail = "Lets PushClock open your mission over the lock screen instead of " +
            "only making noise.",
    ),
}
