package com.galveno.pushclock.ui.screens.stats

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.pressable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Round share button; shares the lifetime wake count off the main thread. */
@Composable
private fun ShareWakesButton(lifetimeWakes: Int) {
    val context = LocalContext.current
    // The scope is bound to this composition, so a share still running when the button leaves the
    // screen is cancelled with it.
    val scope = rememberCoroutineScope()
    // Clip comes before pressable so any press feedback it draws stays inside the circle; the
    // click runs shareWakes on Dispatchers.IO, off the main thread.
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(AppTheme.current.surface, CircleShape)
            .clip(CircleShape)
            .pressable(onClick = { scope.launch(Dispatchers.IO) { shareWakes(context, lifetimeWakes) } }),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = tr("Share"),
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// ── Label helpers ──────────────────────────────────────────
private fun wakeCountHeaderLabel(period: StatsPeriod) = when (period) {
    // The when is exhaustive over StatsPeriod, so a new period will not compile until both label
    // helpers get a branch.
    StatsPeriod.WEEK  -> "THIS WEEK"
    StatsPeriod.MONTH -> "THIS MONTH"
    StatsPeriod.YEAR  -> "THIS YEAR"
    StatsPeriod.ALL   -> "ALL TIME"
}
private fun wakeCountChartTitle(period: StatsPeriod) = when (period) {
    // Each chart bucket is one unit finer than the header's period, e.g. WEEK is split per day,
    // ALL per year.
    StatsPeriod.WEEK  -> "WAKES PER DAY"
    StatsPeriod.MONTH -> "WAKES PER WEEK"
    StatsPeriod.YEAR  -> "WAKES PER MONTH"
    StatsPeriod.ALL   -> "WAKES PER YEAR"
}
