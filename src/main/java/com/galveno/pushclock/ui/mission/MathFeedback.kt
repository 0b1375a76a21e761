/*
 * Enumerates three feedback states: NONE, CORRECT and WRONG.
 */
package com.galveno.pushclock.ui.mission

internal enum class MathFeedback { NONE, CORRECT, WRONG }
