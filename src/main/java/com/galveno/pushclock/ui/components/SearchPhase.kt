/*
 * States of the picker's song search; Loaded may hold an empty list, shown as no results.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.music.ITunesSong

internal sealed interface SearchPhase {
    data object Idle : SearchPhase
    data object Searching : SearchPhase
    data class Loaded(val songs: List<ITunesSong>) : SearchPhase
    data object Failed : SearchPhase
}
