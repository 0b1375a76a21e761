/*
 * Lists the four stages a capture attempt can be in.
 */
package com.galveno.pushclock.ui.mission

internal enum class CapturePhase { IDLE, CAPTURING, VERIFYING, RETRY }
