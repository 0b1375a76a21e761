/*
 * Logs squad events at info level and failures, with an optional throwable, at error level, under
 * one shared tag.
 */
package com.galveno.pushclock.squads

import android.util.Log

object SquadLog {
    private const val TAG = "PushClockSquads"

    fun event(message: String) {
        Log.i(TAG, message)
    }

    fun failure(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
    }
}
