package com.galveno.pushclock.ui.mission

/** Feedback state of the memory mission. */
enum class MemoryFeedback { NONE, CORRECT, WRONG }
