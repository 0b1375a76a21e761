package com.galveno.pushclock.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * Tactile-feedback vocabulary for the app, expressed as Compose [HapticFeedbackType]
 * values; [rememberHapticPerformer] resolves them to actual device feedback.
 */
object Haptics {
    // Generic interaction feedback
    val tap: HapticFeedbackType = HapticFeedbackType.TextHandleMove
    /**
     * Action and Success share Confirm, and Warning and Error share Reject, so each pair feels
     * identical on the device.
     */
    val action: HapticFeedbackType = HapticFeedbackType.Confirm
    val impact: HapticFeedbackType = HapticFeedbackType.LongPress
    val success: HapticFeedbackType = HapticFeedbackType.Confirm
    val warning: HapticFeedbackType = HapticFeedbackType.Reject
    val error: HapticFeedbackType = HapticFeedbackType.Reject
    val select: HapticFeedbackType = HapticFeedbackType.SegmentTick

    /** Feedback for switching a toggle on or off. */
    fun toggle(on: Boolean): HapticFeedbackType =
        if (on) HapticFeedbackType.ToggleOn else HapticFeedbackType.ToggleOff
}

/** Returns a function that performs the given haptic feedback type on the current device. */
@Composable
fun rememberHapticPerformer(): (HapticFeedbackType) -> Unit {
    val feedback = LocalHapticFeedback.current
    // Keyed on the feedback instance, so the lambda keeps its identity across recompositions and
    // is rebuilt only when LocalHapticFeedback changes.
    return remember(feedback) { { type: HapticFeedbackType -> feedback.performHapticFeedback(type) } }
}
