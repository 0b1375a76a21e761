package com.galveno.pushclock.permissions

/**
 * The state of one permission or alarm capability. An un-granted runtime permission that was never
 * asked reads NOT_DETERMINED; once asked and not granted it reads DENIED.
 */
enum class PermissionState(
    /** English display text; callers pass it through `tr`. */
    val label: String,
    /** The value reported in the `*_permission` analytics user properties. */
    val analyticsValue: String,
) {
    GRANTED("Allowed", "granted"),
    DENIED("Off", "denied"),
    NOT_DETERMINED("Not Set", "not_determined");

    val isGranted: Boolean get() = this == GRANTED
}
