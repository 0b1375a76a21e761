/*
 * Writes the constructor's fixed value to the dev dummy-squad preference on each invoke.
 */
package com.galveno.pushclock.ui.dev

import com.galveno.pushclock.data.AppPrefs

internal class SetDummySquadAction(
    private val prefs: AppPrefs,
    private val value: Boolean,
) {
    suspend operator fun invoke() {
        prefs.setDevShowDummySquad(value)
    }
}
