package com.galveno.pushclock.ui.screens

import com.galveno.pushclock.permissions.AppPermission

/**
 * focus lists the permissions this warning concerns; being a set, it holds no duplicates.
 */
private data class HomeWarning(
    val title: String,
    val message: String,
    val focus: Set<AppPermission>,
)
