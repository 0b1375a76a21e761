/*
 * The two tabs a sound picker can show: sounds and music.
 */
package com.galveno.pushclock.ui.components

enum class SoundPickerTab {
    SOUNDS,
    MUSIC,
}
