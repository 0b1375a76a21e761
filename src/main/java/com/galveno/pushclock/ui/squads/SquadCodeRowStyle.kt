package com.galveno.pushclock.ui.squads

/** Visual shell around a squad code. */
enum class SquadCodeRowStyle { Row, Pill }
