package com.galveno.pushclock.ui.mission

/** Game flow phase — what the screen is showing right now. */
enum class MemoryPhase { WATCHING, REPEATING }
