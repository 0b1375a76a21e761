/*
 * Saves the storage value of the AppearancePreference entry at the given declaration-order index,
 * which must be in range.
 */
package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.ui.theme.AppearancePreference

internal suspend fun applyAppearance(prefs: AppPrefs, index: Int) {
        prefs.setAppearance(AppearancePreference.entries[index].storageValue)
}
