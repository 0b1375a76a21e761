package com.galveno.pushclock.ui.screens.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.data.CompletionStore
import com.galveno.pushclock.i18n.tr
import kotlin.math.roundToInt

@Composable
fun AvgResponseSheet(store: CompletionStore, onDismiss: () -> Unit) {
    var period by remember { mutableStateOf(StatsPeriod.WEEK) }
    var selectedBucketId by remember { mutableStateOf<String?>(null) }
    // Read so the sheet recomposes when completions change.
    store.completions.value
    val responses = store.responseSecondsByDay
    val blue = Blue

    val buckets = remember(responses, period) { responseTimeBuckets(period, responses, store.installDate()) }
    val current = remember(responses, period) { responseSessions(period, responses, false) }
    val prior = remember(responses, period) { responseSessions(period, responses, true) }
    val currentAvg = meanOf(current.map { it.seconds })
    val priorAvg = meanOf(prior.map { it.seconds })
    // Delta stays null unless both periods have an average, and is rounded to whole seconds: 12.4
    // vs 10.0 gives 2.
    val deltaSeconds = if (currentAvg != null && priorAvg != null) (currentAvg - priorAvg).roundToInt() else null
    // Null when nothing is selected or the id matches no current bucket.
    val selectedBucket = buckets.firstOrNull { it.id == selectedBucketId }
    // Personal best spans every session regardless of the period tab, so it is keyed on responses
    // alone.
    val bestSession = remember(responses) { allResponseSessions(responses).minByOrNull { it.seconds } }

    StatSheet(tr("Avg. Response"), Icons.Filled.Timer, blue, onDismiss) {
        Box(Modifier.height(8.dp))
        ResponseTotalsSection(period, currentAvg, deltaSeconds, blue)
        Box(Modifier.height(16.dp))
        // Clearing the selection stops a bucket picked under the old period from carrying over to
        // the new one.
        PeriodTabs(period) { period = it; selectedBucketId = null }
        Box(Modifier.height(16.dp))
        // Best means the fewest seconds, worst the most.
        val bestPoint = current.minByOrNull { it.seconds }
        val worstPoint = current.maxByOrNull { it.seconds }
        ResponseChartCard(period, buckets, currentAvg, blue, bestPoint, worstPoint, selectedBucket) {
            selectedBucketId = it
        }
        Box(Modifier.height(16.dp))
        ResponseDistributionCard(current, blue)
        Box(Modifier.height(16.dp))
        ResponsePersonalBestCard(bestSession, blue)
        Box(Modifier.height(32.dp))
    }
}
