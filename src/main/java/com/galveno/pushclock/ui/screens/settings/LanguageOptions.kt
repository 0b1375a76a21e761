/*
 * Holds the fixed list of app languages and applies a choice through AppCompat's per-app locale
 * API. applyLanguage turns a language tag into a locale list and passes it to AppCompatDelegate.
 * languageOptionForTag maps a stored tag back to its list entry. Both treat the empty tag as the
 * System entry at index 0, and an unknown tag also falls back to that entry.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** Selectable app languages; the first entry follows the system language. */
val LANGUAGE_OPTIONS: List<LanguageOption> = listOf(
    LanguageOption(tag = "", flag = "\uD83C\uDF10", displayName = "System"),
    LanguageOption(tag = "en", flag = "\uD83C\uDDFA\uD83C\uDDF8", displayName = "English"),
    LanguageOption(tag = "es", flag = "\uD83C\uDDEA\uD83C\uDDF8", displayName = "Español"),
    LanguageOption(tag = "fr", flag = "\uD83C\uDDEB\uD83C\uDDF7", displayName = "Français"),
    LanguageOption(tag = "de", flag = "\uD83C\uDDE9\uD83C\uDDEA", displayName = "Deutsch"),
    LanguageOption(tag = "ja", flag = "\uD83C\uDDEF\uD83C\uDDF5", displayName = "日本語"),
    LanguageOption(tag = "ko", flag = "\uD83C\uDDF0\uD83C\uDDF7", displayName = "한국어"),
    LanguageOption(tag = "it", flag = "\uD83C\uDDEE\uD83C\uDDF9", displayName = "Italiano"),
    LanguageOption(tag = "vi", flag = "\uD83C\uDDFB\uD83C\uDDF3", displayName = "Tiếng Việt"),
    LanguageOption(tag = "th", flag = "\uD83C\uDDF9\uD83C\uDDED", displayName = "ไทย"),
    LanguageOption(tag = "hi", flag = "\uD83C\uDDEE\uD83C\uDDF3", displayName = "हिन्दी"),
    LanguageOption(tag = "nl", flag = "\uD83C\uDDF3\uD83C\uDDF1", displayName = "Nederlands"),
    LanguageOption(tag = "pt-BR", flag = "\uD83C\uDDE7\uD83C\uDDF7", displayName = "Português (Brasil)"),
    LanguageOption(tag = "ro", flag = "\uD83C\uDDF7\uD83C\uDDF4", displayName = "Română"),
    LanguageOption(tag = "ru", flag = "\uD83C\uDDF7\uD83C\uDDFA", displayName = "Русский"),
    LanguageOption(tag = "zh-Hans", flag = "\uD83C\uDDE8\uD83C\uDDF3", displayName = "简体中文")
)

/**
 * Applies the chosen language. An empty tag clears the per-app override so the app follows
 * the system language again.
 */
fun applyLanguage(tag: String) {
    // An empty tag is not parsed; it becomes an empty list, which clears the override. For
    // example, "" resets to the system language, while "pt-BR" yields a one-entry list.
    val locales = if (tag.isEmpty()) {
        LocaleListCompat.getEmptyLocaleList()
    } else {
        // forLanguageTags also accepts comma-separated tags, which would set several locales in
        // priority order.
        LocaleListCompat.forLanguageTags(tag)
    }
    // The list becomes the app-wide locale setting rather than one activity's setting.
    AppCompatDelegate.setApplicationLocales(locales)
}

/** The option matching [tag], falling back to the System entry. */
fun languageOptionForTag(tag: String): LanguageOption =
    LANGUAGE_OPTIONS.firstOrNull { it.tag == tag } ?: LANGUAGE_OPTIONS.first()
