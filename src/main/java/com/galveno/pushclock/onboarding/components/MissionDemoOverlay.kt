package com.galveno.pushclock.onboarding.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.galveno.pushclock.data.CompletionStore
import com.galveno.pushclock.models.Achievement
import com.galveno.pushclock.ui.mission.MissionFlow
import com.galveno.pushclock.ui.rememberCompletionStore
import com.galveno.pushclock.ui.theme.AppTheme

/**
 * Runs the mission engine as a full-screen overlay for the onboarding demo.
 * Skipping reports to [onSkip]; completing reports to [onComplete].
 */
@Composable
fun MissionDemoOverlay(
    methodId: String,
    repGoal: Int,
    selectedObjectIds: List<String>,
    onComplete: () -> Unit,
    onSkip: () -> Unit,
) {
    val store: CompletionStore = rememberCompletionStore()
    // Streak and week statuses are recomputed whenever the completions change.
    val completions by store.completions.collectAsStateWithLifecycle()
    val streak = remember(completions) { store.currentStreak() }
    val weekStatuses = remember(completions) { store.weekStatuses() }
    // The demo never offers an achievement. Remembering the lambda keeps one instance across
    // recompositions.
    val getAchievement = remember<() -> Achievement?> { { null } }
    // Converts elapsed millis to seconds for the store, e.g. 12500 becomes 12.5. The lambda is
    // rebuilt only when store or methodId changes.
    val saveResult = remember(store, methodId) {
        { millis: Long -> store.recordCompletion(methodId, millis / 1000.0) }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AppTheme.current.surface,
    ) {
        // A repGoal of zero or below sends null, meaning no override. A goal of 10 is sent as 10.
        MissionFlow(
            methodId = methodId,
            streak = streak,
            weekStatuses = weekStatuses,
            consumePendingAchievement = getAchievement,
            onFinished = onComplete,
            onSucceeded = saveResult,
            onSkip = onSkip,
            // Practice mode; completions are still recorded to the store.
            isDemo = true,
            repGoal = if (repGoal > 0) repGoal else null,
            selectedObjectIds = selectedObjectIds,
        )
    }
}
