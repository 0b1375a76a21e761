/*
 * Lists four period choices, each carrying its own fixed label string.
 */
package com.galveno.pushclock.ui.screens.stats

enum class StatsPeriod(val label: String) { WEEK("Week"), MONTH("Month"), YEAR("Year"), ALL("All") }
