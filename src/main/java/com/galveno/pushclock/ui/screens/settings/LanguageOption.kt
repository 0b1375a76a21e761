package com.galveno.pushclock.ui.screens.settings

/** One selectable app language. An empty [tag] means "follow the system language." */
data class LanguageOption(
    val tag: String,
    val flag: String,
    val displayName: String
)
