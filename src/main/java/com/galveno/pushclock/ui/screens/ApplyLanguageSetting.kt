/*
 * Stores the language tag first, then passes the same tag to applyLanguage.
 */
package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.data.AppPrefs
import com.galveno.pushclock.ui.screens.settings.applyLanguage

internal suspend fun applyLanguageSetting(prefs: AppPrefs, tag: String) {
        prefs.setLanguage(tag)
        applyLanguage(tag)
}
