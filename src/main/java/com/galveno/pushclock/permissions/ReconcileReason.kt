package com.galveno.pushclock.permissions

/**
 * Why the permissions surface asked for a re-derive of its states.
 */
enum class ReconcileReason {
    /**
     * These values are labels only, and refresh() itself takes no reason.
     */
    SCENE_ACTIVE,
    ENTITLED_HOME,
    MISSION_CLOSED,
    ALARM_SAVED,
    MISSION_PICKER,
    PERMISSIONS_SHEET,
    DEV,
}
