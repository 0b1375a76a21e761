package com.galveno.pushclock.permissions

import android.Manifest
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every permission the app asks for, in display order (alarms, camera,
 * microphone, location). Location is the only one that isn't critical.
 */
enum class AppPermission(
    val icon: ImageVector,
    val title: String,
    val detail: String,
    val isCritical: Boolean,
) {
    /**
     * Declaration order is the order entries() returns, which the doc gives as display order.
     */
    ALARMS(
        icon = Icons.Filled.Alarm,
        title = "Alarms",
        detail = "Lets PushClock ring on time and open your mission over the lock screen.",
        isCritical = true,
    ),
    /**
     * MissionPermission.CAMERA maps to this entry through appPermission().
     */
    CAMERA(
        icon = Icons.Filled.PhotoCamera,
        title = "Camera",
        detail = "Needed for push-ups, photo missions and anything that watches you move.",
        isCritical = true,
    ),
    /**
     * MissionPermission.MICROPHONE maps to this entry through appPermission().
     */
    MICROPHONE(
        icon = Icons.Filled.Mic,
        title = "Microphone",
        detail = "Needed for tongue twisters, Bible verses and recording custom alarm sounds.",
        isCritical = true,
    ),
    /**
     * This is the only entry with isCritical false, so any check on isCritical treats location as
     * optional.
     */
    LOCATION(
        icon = Icons.Filled.LocationOn,
        title = "Location",
        detail = "Optional: shows local weather on your Home tab.",
        isCritical = false,
    ),
}

/**
 * The runtime permission the system prompt asks for. Location is keyed on the coarse permission,
 * as the store's asked flag is. Alarms have no runtime prompt (their capabilities are settings).
 */
fun AppPermission.manifestPermission(): String? = when (this) {
    AppPermission.ALARMS -> null
    AppPermission.CAMERA -> Manifest.permission.CAMERA
    AppPermission.MICROPHONE -> Manifest.permission.RECORD_AUDIO
    AppPermission.LOCATION -> Manifest.permission.ACCESS_COARSE_LOCATION
}
