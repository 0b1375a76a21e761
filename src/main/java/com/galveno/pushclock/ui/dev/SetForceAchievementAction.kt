/*
 * Writes the constructor's fixed flag to the dev force-achievement preference each time it is
 * invoked.
 */
package com.galveno.pushclock.ui.dev

import com.galveno.pushclock.data.AppPrefs

internal class SetForceAchievementAction(
    private val prefs: AppPrefs,
    private val value: Boolean,
) {
    suspend operator fun invoke() {
        prefs.setDevForceAchievement(value)
    }
}
