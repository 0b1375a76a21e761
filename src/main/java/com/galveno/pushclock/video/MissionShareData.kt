/*
 * Holds a snapshot of a finished mission for the share overlay and derives its display strings on
 * each access. `capture` builds it from the clip, the current time and the current streak taken
 * from the application container.
 */
package com.galveno.pushclock.video

import android.content.Context
import com.galveno.pushclock.PushClockApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class MissionShareData(
    val exerciseName: String,
    val reps: Int,
    val unit: String,
    val elapsedMs: Long,
    val date: Date,
    val streak: Int,
) {
    /**
     * Abbreviated month plus day in US locale, uppercased.
     */
    val formattedDate: String
        get() = SimpleDateFormat("MMM d", Locale.US).format(date).uppercase(Locale.US)

    val formattedClockTime: String
        get() = SimpleDateFormat("h:mm a", Locale.US).format(date)

    /**
     * With reps 20 and name "Squats", unit "REPS" gives "20 Squats" and unit "SEC" gives "20 SEC
     * Squats".
     */
    val missionLine: String
        get() =
            when {
                reps <= 0 -> exerciseName
                unit == "REPS" -> "$reps $exerciseName"
                else -> "$reps $unit $exerciseName"
            }

    companion object {
        fun capture(context: Context, clip: MissionShareClip): MissionShareData {
            // The application context must be a PushClockApplication, otherwise this cast throws.
            val container = (context.applicationContext as PushClockApplication).container
            return MissionShareData(
                exerciseName = clip.exerciseName,
                reps = clip.count,
                unit = clip.unit,
                elapsedMs = clip.elapsedMs,
                date = Date(),
                streak = container.completionStore.currentStreak(),
            )
        }
    }
}
