package com.galveno.pushclock.ui.mission

/**
 * Which post-mission screen is currently shown.
 */
internal enum class CeremonyPhase { MISSION, STREAK, REPLAY, ACHIEVEMENT }
