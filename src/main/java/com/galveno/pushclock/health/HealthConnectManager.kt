/*
 * Reads sleep sessions from Health Connect and publishes per-day totals for the last seven local
 * days through read-only state flows. The client is created lazily and only when the SDK reports
 * it available. refreshLast7Days checks the client, then permission, which also updates
 * isAuthorized, and raises isLoading around the read. A missing client, missing permission or any
 * exception during the read leaves sleepDays empty. Sessions are grouped by the local date they
 * end on, and the file also builds intents for the settings and install screens.
 */
package com.galveno.pushclock.health

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HealthConnectManager(private val appContext: Context) {

    enum class Availability { AVAILABLE, UPDATE_REQUIRED, UNAVAILABLE }

    private val scope = CoroutineScope(SupervisorJob())

    val permissions: Set<String> = setOf(
        HealthPermission.getReadPermission(SleepSessionRecord::class),
    )

    /**
     * Because this is lazy, availability is checked once, on first access; if it was not AVAILABLE
     * then, the client stays null for this object's lifetime.
     */
    private val client: HealthConnectClient? by lazy {
        if (availability() == Availability.AVAILABLE) {
            runCatching { HealthConnectClient.getOrCreate(appContext) }.getOrNull()
        } else null
    }

    private val _sleepDays = MutableStateFlow<List<SleepDay>>(emptyList())
    val sleepDays: StateFlow<List<SleepDay>> = _sleepDays.asStateFlow()

    private val _isAuthorized = MutableStateFlow(false)
    val isAuthorized: StateFlow<Boolean> = _isAuthorized.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun availability(): Availability =
        when (HealthConnectClient.getSdkStatus(appContext)) {
            HealthConnectClient.SDK_AVAILABLE -> Availability.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> Availability.UPDATE_REQUIRED
            else -> Availability.UNAVAILABLE
        }

    suspend fun hasPermission(): Boolean {
        // A missing client or permission controller counts as not granted and also clears
        // isAuthorized, so observers never see a stale true.
        val hc = client ?: return false.also { _isAuthorized.value = false }
        val granted = hc.permissionController?.getGrantedPermissions()
            ?: return false.also { _isAuthorized.value = false }
        // Every entry in permissions must be granted; an empty granted set gives false.
        val ok = granted.containsAll(permissions)
        _isAuthorized.value = ok
        return ok
    }

    suspend fun refreshLast7Days() {
        val hc = client ?: run { _sleepDays.value = emptyList(); return }
        // Called for its side effect too: it refreshes isAuthorized before any read.
        if (!hasPermission()) {
            _sleepDays.value = emptyList()
            return
        }
        _isLoading.value = true
        try {
            _sleepDays.value = fetchLastDays(hc, 7)
        } catch (_: Exception) {
            _sleepDays.value = emptyList()
        } finally {
            // Runs on success and on failure, so isLoading cannot stay true after a thrown read.
            _isLoading.value = false
        }
    }

    private suspend fun fetchLastDays(hc: HealthConnectClient, days: Int): List<SleepDay> {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // With days = 7 and today the 10th, start is 00:00 on the 4th and end is 00:00 on the
        // 11th, which spans seven whole local days in the device zone.
        val start = today.minusDays((days - 1).toLong()).atStartOfDay(zone).toInstant()
        val end = today.plusDays(1L).atStartOfDay(zone).toInstant()
        val req = ReadRecordsRequest(
            recordType = SleepSessionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(start, end),
        )
        val response = hc.readRecords(req)
        val byDay = HashMap<LocalDate, Long>()
        for (record in response.records) {
            // A session from 23:00 on the 3rd to 07:00 on the 4th counts toward the 4th only, and
            // several sessions ending on the same day are added together.
            val endDay = record.endTime.atZone(zone).toLocalDate()
            byDay[endDay] = (byDay[endDay] ?: 0L) + asleepSeconds(record)
        }
        // Always yields exactly days entries, with 0 for days without sessions, then reversed so
        // the oldest day comes first.
        return (0 until days).map { offset ->
            val d = today.minusDays(offset.toLong())
            SleepDay(date = d, durationSeconds = byDay[d] ?: 0L)
        }.reversed()
    }

    // Falls back to the whole session length when no asleep stages are recorded.
    private fun asleepSeconds(record: SleepSessionRecord): Long {
        val asleep = record.stages.filter {
            it.stage in ASLEEP_STAGES
        }
        return if (asleep.isNotEmpty()) {
            // Stages LIGHT 00:00–03:00 and AWAKE 03:00–03:20 give 10800, because stages outside
            // ASLEEP_STAGES are left out.
            asleep.sumOf { Duration.between(it.startTime, it.endTime).seconds }
        } else {
            Duration.between(record.startTime, record.endTime).seconds
        }
    }

    fun manageDataIntent(): Intent =
        Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)

    fun installIntent(): Intent =
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$PROVIDER_PACKAGE&url=healthconnect%3A%2F%2Fonboarding"),
        ).apply {
            // Restricts the view intent to the store app package, and NEW_TASK lets it start from
            // a non-activity context.
            setPackage("com.android.vending")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("overlay", true)
            putExtra("callerId", appContext.packageName)
        }

    private companion object {
        const val PROVIDER_PACKAGE = "com.google.android.apps.healthdata"
        val ASLEEP_STAGES = setOf(
            SleepSessionRecord.STAGE_TYPE_SLEEPING,
            SleepSessionRecord.STAGE_TYPE_LIGHT,
            SleepSessionRecord.STAGE_TYPE_DEEP,
            SleepSessionRecord.STAGE_TYPE_REM,
        )
    }
}
