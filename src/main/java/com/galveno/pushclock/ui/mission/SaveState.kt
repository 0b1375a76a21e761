/*
 * Names five save states: idle, saving, saved, denied and failed.
 */
package com.galveno.pushclock.ui.mission

internal enum class SaveState { IDLE, SAVING, SAVED, DENIED, FAILED }
