package com.galveno.pushclock.permissions

import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.DismissMethods
import com.galveno.pushclock.models.MissionConfig

/**
 * A permission a mission method can need, with the badge label and the
 * access-needed title shown for it.
 */
enum class MissionPermission(val badgeLabel: String, val accessNeededTitle: String) {
    CAMERA(
        badgeLabel = "Needs camera",
        accessNeededTitle = "Camera Access Needed",
    ),
    MICROPHONE(
        badgeLabel = "Needs microphone",
        accessNeededTitle = "Microphone Access Needed",
    ),
}

/** Mission methods that need the camera, keyed by `DismissMethod.id`. */
private val CAMERA_MISSIONS = setOf(
    "pushups", "squats", "situps", "67", "jumpingjacks", "highknees",
    "dance", "squathold", "plank", "madebed", "randomobject",
    "pethunt", "touchgrass", "customphoto", "skyphoto", "meme",
)

/** Mission methods that need the microphone. */
private val MICROPHONE_MISSIONS = setOf("tonguetwister", "bibleverse")

/**
 * The permissions a single mission method needs.
 *
 * For the "random" meta-method, the union across its pool is returned.
 */
fun permissionsFor(
    methodId: String,
    randomPoolIds: List<String>? = null,
): Set<MissionPermission> {
    // Each pool candidate is resolved by its id alone, and the results are unioned. For example, a
    // pool of pushups and tonguetwister gives {CAMERA, MICROPHONE}.
    if (methodId == "random") {
        return DismissMethods.randomPool(randomPoolIds)
            .flatMap { candidate -> permissionsFor(candidate.id) }
            .toSet()
    }
    // The first matching branch wins, so an id placed in both sets would get only CAMERA. Unknown
    // ids need nothing.
    return when (methodId) {
        in CAMERA_MISSIONS -> setOf(MissionPermission.CAMERA)
        in MICROPHONE_MISSIONS -> setOf(MissionPermission.MICROPHONE)
        else -> emptySet()
    }
}

/** Convenience overload for a fully-built mission config (id + persisted pool). */
fun permissionsFor(mission: MissionConfig): Set<MissionPermission> =
    permissionsFor(mission.dismissMethodId, mission.randomPoolIds)

/** Every permission an alarm needs to run, across all its missions. */
fun requiredPermissions(alarm: Alarm): Set<MissionPermission> =
    if (!alarm.requiresMission) {
        // An alarm that needs no mission needs no permission, even if its missions list is
        // non-empty.
        emptySet()
    } else {
        // This is the union across missions, so duplicates collapse. An empty missions list gives
        // an empty set.
        alarm.missions.flatMap { mission -> permissionsFor(mission) }.toSet()
    }

/** The `AppPermission` each `MissionPermission` corresponds to. */
fun MissionPermission.appPermission(): AppPermission = when (this) {
    // The when is exhaustive, so a new MissionPermission entry won't compile until it is mapped
    // here.
    MissionPermission.CAMERA -> AppPermission.CAMERA
    MissionPermission.MICROPHONE -> AppPermission.MICROPHONE
}
