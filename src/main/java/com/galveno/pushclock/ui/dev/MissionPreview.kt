package com.galveno.pushclock.ui.dev

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.mission.LocalShowJointConfidence
import com.galveno.pushclock.ui.mission.MissionFlow

/**
 * Opens the mission flow for [methodId] and calls [onClose] when it is completed or skipped.
 * Uses live completion/streak data so the ceremony screens show real context.
 */
@Composable
fun MissionPreview(methodId: String, onClose: () -> Unit) {
    // The container is remembered, so the same stores and prefs are read on every recomposition.
    val container = rememberContainer()
    val completions by container.completionStore.completions.collectAsStateWithLifecycle()
    // The toggles read as false until the preferences emit their first value.
    val forceAchievement by container.appPrefs.devForceAchievement.collectAsStateWithLifecycle(false)
    val showJointConfidence by container.appPrefs.devShowJointConfidence.collectAsStateWithLifecycle(false)

    CompositionLocalProvider(LocalShowJointConfidence provides showJointConfidence) {
        // currentStreak() reads the store directly, so keying on the collected completions is what
        // makes the streak refresh after each new completion.
        val streakDays = remember(completions) { container.completionStore.currentStreak() }
        val weekStatuses = remember(completions) { container.completionStore.weekStatuses() }
        // The dev toggle forces the first achievement to be shown.
        val getAchievement: () -> Achievement? = remember(forceAchievement) {
            { if (forceAchievement) Achievement.all.first() else null }
        }

        // onClose is passed for both the completion and the skip callback, so either way out
        // closes the preview.
        MissionFlow(
            methodId,
            streakDays,
            weekStatuses,
            getAchievement,
            onClose,
            null,
            onClose,
        )
    }
}
