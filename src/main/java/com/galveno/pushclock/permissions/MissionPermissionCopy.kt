package com.galveno.pushclock.permissions

/**
 * Plain-language copy for a set of mission permissions, kept in one place so the
 * different messages stay consistent in wording.
 */
object MissionPermissionCopy {

    /**
     * Every message checks both first, because a set holding both also passes the single
     * MICROPHONE check below.
     */
    private fun both(permissions: Set<MissionPermission>): Boolean =
        MissionPermission.CAMERA in permissions && MissionPermission.MICROPHONE in permissions

    /** Badge text on an alarm card whose permission is missing. */
    fun badgeLabel(permissions: Set<MissionPermission>): String = when {
        // The order is both, then microphone, then camera. An empty set or a camera-only set falls
        // through to the camera text.
        both(permissions) -> "Needs camera & mic"
        // Single-permission wording comes from the enum, so it is edited in one place.
        MissionPermission.MICROPHONE in permissions -> MissionPermission.MICROPHONE.badgeLabel
        else -> MissionPermission.CAMERA.badgeLabel
    }

    /** Heading of the access-needed card. */
    fun accessNeededTitle(permissions: Set<MissionPermission>): String = when {
        // The combined title has no enum field, so it is written here and must match the enum
        // titles' style.
        both(permissions) -> "Camera & Microphone Access Needed"
        MissionPermission.MICROPHONE in permissions ->
            MissionPermission.MICROPHONE.accessNeededTitle
        else -> MissionPermission.CAMERA.accessNeededTitle
    }

    /** Body text of the access-needed card. */
    fun cardMessage(permissions: Set<MissionPermission>): String = when {
        // Same both/microphone/else order as the other messages, so an empty set yields the camera
        // wording.
        both(permissions) ->
            "PushClock needs camera and microphone access for your alarm's mission. " +
                "Turn them on so the alarm can ring."
        MissionPermission.MICROPHONE in permissions ->
            "PushClock needs microphone access for your alarm's mission. " +
                "Turn it on so the alarm can ring."
        else ->
            "PushClock needs camera access for your alarm's mission. " +
                "Turn it on so the alarm can ring."
    }

    /** Toast text for an alarm that is off because a permission is missing. */
    fun toastMessage(permissions: Set<MissionPermission>): String = when {
        // Keep the same "Alarm off" prefix across all three branches so the toasts read alike.
        both(permissions) -> "Alarm off: camera and microphone access are needed"
        MissionPermission.MICROPHONE in permissions ->
            "Alarm off: microphone access is needed"
        else -> "Alarm off: camera access is needed"
    }

    /** Accessibility label on a disabled alarm's badge: the reason plus the recovery action. */
    fun badgeAccessibilityLabel(permissions: Set<MissionPermission>): String = when {
        // Each branch ends with the recovery action, because a disabled badge opens permissions
        // when tapped.
        both(permissions) ->
            "Alarm is off: camera and microphone access are needed. Tap to open permissions."
        MissionPermission.MICROPHONE in permissions ->
            "Alarm is off: microphone access is needed. Tap to open permissions."
        else -> "Alarm is off: camera access is needed. Tap to open permissions."
    }

    /** Short statement of which access PushClock needs. */
    fun needMessage(permissions: Set<MissionPermission>): String = when {
        both(permissions) -> "PushClock needs camera and microphone access."
        MissionPermission.MICROPHONE in permissions -> "PushClock needs microphone access."
        else -> "PushClock needs camera access."
    }
}
