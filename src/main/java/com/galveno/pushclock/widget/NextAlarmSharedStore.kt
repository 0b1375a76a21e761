package com.galveno.pushclock.widget

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The next-alarm widget's data source. The app writes the upcoming alarm
 * occurrences here as a JSON list; the widget reads them back.
 */
object NextAlarmSharedStore {

    const val HORIZON = 7

    private const val KEY = "widget.nextAlarms"

    /**
     * Fields in stored JSON that the current class lacks are skipped instead of failing the whole
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun write(context: Context, occurrences: List<NextAlarmOccurrence>) {
        // If encoding fails, the write is skipped and the last stored list stays, so the widget
        // keeps its previous data.
        val encoded = runCatching {
            json.encodeToString(ListSerializer(NextAlarmOccurrence.serializer()), occurrences)
        }.getOrNull() ?: return
        WidgetSharedStore.prefs(context).edit { putString(KEY, encoded) }
    }

    fun read(context: Context): List<NextAlarmOccurrence> {
        val raw = WidgetSharedStore.prefs(context).getString(KEY, null) ?: return emptyList()
        // A missing, corrupt or incompatible value reads as an empty list, which the widget shows
        // as "No alarm set".
        return runCatching {
            json.decodeFromString(ListSerializer(NextAlarmOccurrence.serializer()), raw)
        }.getOrElse { emptyList() }
    }
}
