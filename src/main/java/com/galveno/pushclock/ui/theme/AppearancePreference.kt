/*
 * Maps a stored appearance string to a light, dark or system choice, then to a dark-mode flag;
 * SYSTEM follows the device setting.
 */
package com.galveno.pushclock.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

enum class AppearancePreference(val storageValue: String, val label: String) {
    SYSTEM("system", "System"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark"),
    ;

    @Composable
    fun resolveDark(): Boolean = when (this) {
        SYSTEM -> isSystemInDarkTheme()
        LIGHT -> false
        DARK -> true
    }

    companion object {
        /**
         * Null or unrecognised values fall back to SYSTEM.
         */
        fun from(value: String?): AppearancePreference = entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}
