/*
 * Names each settings sheet as one constant of a fixed enum.
 */
package com.galveno.pushclock.ui.screens

internal enum class SettingsSheet { PERMISSIONS, NOTIFICATIONS, RECOMMENDED, TROUBLESHOOTING, APP_ICON, WIDGET_BACKGROUND, ALARM_SETTINGS, ACCOUNT }
