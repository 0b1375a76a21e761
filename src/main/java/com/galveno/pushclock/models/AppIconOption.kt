/*
 * Maps each app icon choice to a launcher component: BLUE uses MainActivity itself, and the other
 * options use activity aliases. apply switches icons through PackageManager by enabling the chosen
 * component and disabling all others. current reads that state back. isUnlocked gates an option on
 * the user's streak.
 */
package com.galveno.pushclock.models

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.galveno.pushclock.R

enum class AppIconOption(
    val id: String,
    val displayName: String,
    val previewRes: Int,
    val aliasClass: String?,
    val requiredStreak: Int?
) {
    BLUE(
        id = "blue",
        displayName = "Blue",
        previewRes = R.drawable.app_icon_preview_blue,
        aliasClass = null,
        requiredStreak = null
    ),
    PURPLE(
        id = "purple",
        displayName = "Purple",
        previewRes = R.drawable.app_icon_preview_purple,
        aliasClass = "MainActivityAliasPurple",
        requiredStreak = null
    ),
    BLACK(
        id = "black",
        displayName = "Black",
        previewRes = R.drawable.app_icon_preview_black,
        aliasClass = "MainActivityAliasBlack",
        requiredStreak = null
    ),
    ORANGE(
        id = "orange",
        displayName = "Orange",
        previewRes = R.drawable.app_icon_preview_orange,
        aliasClass = "MainActivityAliasOrange",
        requiredStreak = null
    ),
    GOLD(
        id = "gold",
        displayName = "Gold",
        previewRes = R.drawable.app_icon_preview_gold,
        aliasClass = "MainActivityAliasGold",
        requiredStreak = 30
    );

    /**
     * A null requirement means the option is always available; GOLD needs 30, so a streak of 29
     * returns false and 30 returns true.
     */
    fun isUnlocked(currentStreak: Int): Boolean =
        requiredStreak == null || currentStreak >= requiredStreak

    /**
     * The alias name is resolved against the app's package, so GOLD yields
     * "<package>.MainActivityAliasGold".
     */
    fun component(context: Context): ComponentName {
        val packageName = context.packageName
        return if (aliasClass == null) {
            ComponentName(packageName, "$packageName.MainActivity")
        } else {
            ComponentName(packageName, "$packageName.$aliasClass")
        }
    }

    companion object {
        fun current(context: Context): AppIconOption {
            val packageManager = context.packageManager
            // Only alias options are checked, in declaration order, so the first enabled alias
            // wins. BLUE is the fallback when no alias is enabled, even if MainActivity itself is
            // disabled.
            return entries.firstOrNull { option ->
                option.aliasClass != null &&
                    packageManager.getComponentEnabledSetting(option.component(context)) ==
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } ?: BLUE
        }

        fun apply(context: Context, option: AppIconOption) {
            val packageManager = context.packageManager
            // Every entry is written, including BLUE's MainActivity, so the previous icon's
            // component is disabled. DONT_KILL_APP asks the system not to kill the running process
            // when the components change.
            entries.forEach { candidate ->
                val state = if (candidate == option) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
                packageManager.setComponentEnabledSetting(
                    candidate.component(context),
                    state,
                    PackageManager.DONT_KILL_APP
                )
            }
        }
    }
}
