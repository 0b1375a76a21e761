/*
 * Logs backup sync messages at info level, and failures with their throwable at error level.
 */
package com.galveno.pushclock.backend

import android.util.Log

object BackupLog {
    private const val TAG = "PushClockBackup"

    fun sync(message: String) {
        Log.i(TAG, message)
    }

    fun failure(message: String, error: Throwable) {
        Log.e(TAG, message, error)
    }
}
