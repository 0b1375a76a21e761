package com.galveno.pushclock.ui.theme

/** Resolves a stored theme id to an [AppTheme] (falling back to Classic). */
object AppThemeStore {
    const val CLASSIC = "classic"

    private val themeMap: Map<String, (Boolean) -> AppTheme> = mapOf(
        CLASSIC to AppTheme::classic,
    )

    /**
     * Null or unknown ids fall back to Classic; getValue never throws here because CLASSIC is
     * always a key.
     */
    fun resolve(id: String?, dark: Boolean): AppTheme =
        (themeMap[id] ?: themeMap.getValue(CLASSIC))(dark)

    val themes: Map<String, (Boolean) -> AppTheme> get() = themeMap

    /** The most recently resolved theme, readable outside composition. */
    @Volatile
    var resolved: AppTheme = AppTheme.classic(false)
        internal set
}
