package com.galveno.pushclock.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Pushclock palette.
 *
 * iOS-style grouped backgrounds, labels, separators and system accent
 * colors, plus the app's brand category colors.
 */

// ============================================================
// iOS-style neutral palette (light + dark)
// ============================================================

val IOSGroupedBackground = Color(0xFFF2F2F7)
/**
 * Dark tiers step up from black: background, then card 0xFF1C1C1E, then elevated 0xFF2C2C2E.
 */
val IOSGroupedBackgroundDark = Color(0xFF000000)

val IOSCardSurface = Color(0xFFFFFFFF)
val IOSCardSurfaceDark = Color(0xFF1C1C1E)

// Elevated surface tone.
val IOSElevatedSurface = Color(0xFFE5E5EA)
val IOSElevatedSurfaceDark = Color(0xFF2C2C2E)

/**
 * Same values as the elevated surface pair, but kept separate so one can change without the other.
 */
val IOSFill = Color(0xFFE5E5EA)
val IOSFillDark = Color(0xFF2C2C2E)

val IOSLabel = Color(0xFF000000)
val IOSLabelDark = Color(0xFFFFFFFF)

/**
 * Has no Dark counterpart, so both modes share it. systemGray aliases this value, so an edit here
 * moves both.
 */
val IOSSecondaryLabel = Color(0xFF8E8E93)

val IOSSeparator = Color(0xFFC6C6C8)
val IOSSeparatorDark = Color(0xFF38383A)

// ============================================================
// iOS system accent colors (light + dark)
// ============================================================

val IOSSystemBlue = Color(0xFF007AFF)
val IOSSystemBlueDark = Color(0xFF0A84FF)

val IOSSystemRed = Color(0xFFFF3B30)
val IOSSystemRedDark = Color(0xFFFF453A)

/**
 * No Dark variant; dark mode reuses this value.
 */
val IOSSystemGreen = Color(0xFF34C759)

val IOSSystemOrange = Color(0xFFFF9500)
val IOSSystemOrangeDark = Color(0xFFFF9F0A)

val IOSSystemPink = Color(0xFFFF2D55)
val IOSSystemPinkDark = Color(0xFFFF375F)

val IOSSystemIndigo = Color(0xFF5856D6)
val IOSSystemIndigoDark = Color(0xFF5E5CE6)

val IOSSystemTeal = Color(0xFF30B0C7)
val IOSSystemTealDark = Color(0xFF40C8E0)

val IOSSystemBrown = Color(0xFFA2845E)
val IOSSystemBrownDark = Color(0xFFAC8E68)

val IOSSystemPurple = Color(0xFFAF52DE)
val IOSSystemPurpleDark = Color(0xFFBF5AF2)

val IOSSystemMint = Color(0xFF00C7BE)
val IOSSystemMintDark = Color(0xFF63E6E2)

val IOSSystemCyan = Color(0xFF32ADE6)
val IOSSystemCyanDark = Color(0xFF64D2FF)

val IOSSystemYellow = Color(0xFFFFCC00)
val IOSSystemYellowDark = Color(0xFFFFD60A)

// System grays.
val systemGray = IOSSecondaryLabel // reuse — same value in our palette
val SystemGray3 = Color(0xFFC7C7CC)
val SystemGray3Dark = Color(0xFF48484A)
val SystemGray4 = Color(0xFFD1D1D6)
val SystemGray4Dark = Color(0xFF3A3A3C)

// ============================================================
// Brand category colors (light + dark)
// ============================================================

val BrandMovement = Color(0xFF4CB075)
val BrandMovementDark = Color(0xFF5EC78A)

val brandPhoto = Color(0xFFF2944C)
val BrandPhotoDark = Color(0xFFFF9E5C)

val brandMental = Color(0xFF8C66C7)
val brandMentalDark = Color(0xFFA887D9)

val BrandSurprise = Color(0xFFEBBD4C)
val BrandSurpriseDark = Color(0xFFF5CC66)

// ============================================================
// Accent inks
// ============================================================

val legendGoldDeep = Color(0xFFD9A621)
/**
 * The gold and flame inks have no Dark variants and stay the same in both modes.
 */
val legendGoldBright = Color(0xFFFFD600)
val LegendGoldPale = Color(0xFFFFED8C)

val FlameDeep = Color(0xFFFF7300)

// ============================================================
// Primary button fill and label (light + dark)
// ============================================================

val PrimaryButtonFill = IOSCardSurfaceDark      // light: near-black card-text family
/**
 * Fill and label swap between modes: near-black fill with white label in light, white fill with
 * black label in dark. Both alias card surfaces, so editing IOSCardSurface or IOSCardSurfaceDark
 * also changes buttons.
 */
val PrimaryButtonFillDark = IOSCardSurface      // dark: pure white
val PrimaryButtonLabel = IOSCardSurface         // light: white
val PrimaryButtonLabelDark = Color(0xFF000000)  // dark: black

// ============================================================
// Theme-aware helper. `brandColor` picks the right token for
// the current theme mode.
// ============================================================

fun brandColor(light: Color, dark: Color, isDark: Boolean): Color =
    if (isDark) dark else light
