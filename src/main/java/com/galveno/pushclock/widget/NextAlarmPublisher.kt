package com.galveno.pushclock.widget

import android.content.Context
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.Alarm
import com.galveno.pushclock.models.DismissMethods

/** Computes up to seven upcoming occurrences of enabled alarms and publishes them for widgets. */
object NextAlarmPublisher {

    private const val MAX_OCCURRENCES = 7

    /**
     * Writes only when the computed list differs from the stored one, order included; returns true
     * only after a write.
     */
    fun publish(
        context: Context,
        alarms: List<Alarm>,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val occurrences = occurrences(context, alarms, nowMillis)
        return if (occurrences != NextAlarmSharedStore.read(context)) {
            NextAlarmSharedStore.write(context, occurrences)
            true
        } else {
            false
        }
    }

    fun occurrences(
        context: Context,
        alarms: List<Alarm>,
        nowMillis: Long = System.currentTimeMillis()
    ): List<NextAlarmOccurrence> {
        // Wake-up checks never appear; with no enabled alarm the result is an empty list.
        val enabled = alarms.filter { it.isEnabled && !it.isWakeUpCheck }
        if (enabled.isEmpty()) return emptyList()

        val result = mutableListOf<NextAlarmOccurrence>()
        val consumedOneTimeAlarms = mutableSetOf<String>()
        var cursorMillis = nowMillis

        // Each pass takes the earliest next fire time across the remaining alarms, with every tied
        // alarm added in list order; it stops at seven or when none has a next time.
        while (result.size < MAX_OCCURRENCES) {
            // A one-time alarm gives only one occurrence; the widget never repeats it.
            val candidates = enabled
                .filterNot { it.id in consumedOneTimeAlarms }
                .mapNotNull { alarm -> alarm.nextFireTimeMillis(cursorMillis)?.let { alarm to it } }
            val fireTimeMillis = candidates.minOfOrNull { it.second } ?: break

            // The next pass searches from this fire time, so one repeating alarm can fill several
            // slots.
            cursorMillis = fireTimeMillis
            for ((alarm, _) in candidates.filter { it.second == fireTimeMillis }) {
                if (result.size >= MAX_OCCURRENCES) break
                result += NextAlarmOccurrence(
                    fireTimeMillis = fireTimeMillis,
                    missionId = missionId(alarm),
                    missionLabel = missionLabel(context, alarm)
                )

                if (alarm.isOneTime) consumedOneTimeAlarms += alarm.id
            }
        }

        return result
    }

    private fun missionId(alarm: Alarm): String? =
        if (alarm.requiresMission) alarm.primaryMission.dismissMethodId else null

    private fun missionLabel(context: Context, alarm: Alarm): String = when {
        !alarm.requiresMission -> tr(context, "Normal Alarm")
        alarm.missions.size > 1 -> String.format(
            tr(context, "%d missions"),
            alarm.missions.size
        )
        else -> tr(context, DismissMethods.byId(alarm.dismissMethodId).label)
    }
}
