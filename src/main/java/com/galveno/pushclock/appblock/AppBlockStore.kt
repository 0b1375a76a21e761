/*
 * Persists the app-blocking settings in a preferences DataStore and exposes each one as a Flow
 * that falls back to a default when unset. The suspend setters and the fire-and-forget dismissal
 * write to the same store, so collectors of these flows see each change. The companion decides
 * whether blocking is in force by finding the latest local block-start moment at or before a given
 * time and comparing it with the last dismissal timestamp, which both enabling and dismissing
 * stamp with the current time.
 */
package com.galveno.pushclock.appblock

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * All flows and edits in this class read and write this one store named app_block.
 */
internal val Context.appBlockStore by preferencesDataStore(name = "app_block")

private val BLOCKED_PACKAGES = stringSetPreferencesKey("blocked_packages")
private val BLOCKING_ENABLED = booleanPreferencesKey("blocking_enabled")
private val BLOCK_START_HOUR = intPreferencesKey("block_start_hour")
private val BLOCK_START_MINUTE = intPreferencesKey("block_start_minute")
private val LAST_DISMISSAL_AT = longPreferencesKey("last_dismissal_at")

class AppBlockStore(private val context: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Each flow maps the whole preferences snapshot, so it re-emits whenever any key in the store
    // changes, not only its own.
    val blockedPackages: Flow<Set<String>> =
        context.appBlockStore.data.map { it[BLOCKED_PACKAGES] ?: emptySet() }

    val blockingEnabled: Flow<Boolean> =
        context.appBlockStore.data.map { it[BLOCKING_ENABLED] ?: false }

    // With nothing saved, the block start is 23:00 (hour 23, minute 0).
    val blockStartHour: Flow<Int> =
        context.appBlockStore.data.map { it[BLOCK_START_HOUR] ?: 23 }

    val blockStartMinute: Flow<Int> =
        context.appBlockStore.data.map { it[BLOCK_START_MINUTE] ?: 0 }

    val lastDismissalAt: Flow<Long> =
        context.appBlockStore.data.map { it[LAST_DISMISSAL_AT] ?: 0L }

    suspend fun setBlockedPackages(packages: Set<String>) {
        context.appBlockStore.edit { it[BLOCKED_PACKAGES] = packages }
    }

    // Hour and minute are set in a single edit, so readers never see a new hour paired with an old
    // minute.
    suspend fun setBlockStart(hour: Int, minute: Int) {
        context.appBlockStore.edit {
            it[BLOCK_START_HOUR] = hour
            it[BLOCK_START_MINUTE] = minute
        }
    }

    /**
     * When enabling, stamps lastDismissalAt so blocking only begins
     * at the next block-start time.
     */
    suspend fun setBlockingEnabled(value: Boolean) {
        context.appBlockStore.edit {
            it[BLOCKING_ENABLED] = value
            // Stamping the current time puts lastDismissalAt after every block start at or before
            // now, so blocking waits for the next start instead of locking apps immediately.
            if (value) it[LAST_DISMISSAL_AT] = System.currentTimeMillis()
        }
    }

    /**
     * Records a dismissal, unlocking blocked apps until the next block-start time.
     */
    fun markAlarmDismissed() {
        // Runs on the store's IO scope so callers that can't suspend can record a dismissal; the
        // write finishes after this returns.
        scope.launch {
            context.appBlockStore.edit {
                it[LAST_DISMISSAL_AT] = System.currentTimeMillis()
            }
        }
    }

    fun isAccessibilityServiceEnabled(): Boolean {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Only services registered with generic feedback are listed, and the match is by package,
        // so any service from this app counts.
        val enabled = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC)
        return enabled.any { it.resolveInfo.serviceInfo.packageName == context.packageName }
    }

    fun accessibilitySettingsIntent(): Intent =
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

    companion object {
        /** Most recent block-start moment at or before [now], using local wall-clock time. */
        fun mostRecentBlockStart(now: Long, hour: Int, minute: Int): Long {
            val cal = Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Example: at 22:00 with a 23:00 start, today's 23:00 is still ahead, so it moves back
            // one day to yesterday's 23:00; at 23:30 today's 23:00 is kept.
            if (cal.timeInMillis > now) cal.add(Calendar.DAY_OF_YEAR, -1)
            return cal.timeInMillis
        }

        /**
         * True when blocking is enabled and no dismissal has been recorded
         * since the most recent block-start moment.
         */
        fun isCurrentlyBlocking(
            now: Long,
            enabled: Boolean,
            hour: Int,
            minute: Int,
            lastDismissalAt: Long,
        ): Boolean {
            if (!enabled) return false
            // Example: with a 23:00 start, a dismissal at 07:00 and now at 23:30, 07:00 is before
            // today's 23:00, so apps are blocked; a dismissal exactly at the start time unblocks,
            // since the test is strictly less-than.
            return lastDismissalAt < mostRecentBlockStart(now, hour, minute)
        }
    }
}
