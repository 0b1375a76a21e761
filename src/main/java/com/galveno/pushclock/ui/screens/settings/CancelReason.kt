/*
 * Defines the selectable cancellation reasons, each paired with a fixed snake_case string in
 * rawValue, separate from the constant name.
 */
package com.galveno.pushclock.ui.screens.settings

enum class CancelReason(val rawValue: String) {
    TOO_EXPENSIVE("too_expensive"),
    ALARM_DIDNT_WORK("alarm_didnt_work"),
    MISSIONS_TOO_HARD("missions_too_hard"),
    STILL_GO_BACK_TO_SLEEP("still_go_back_to_sleep"),
    DONT_NEED_IT("dont_need_it"),
    PHONE_NOT_COMPATIBLE("phone_not_compatible"),
    OTHER("other")
}
