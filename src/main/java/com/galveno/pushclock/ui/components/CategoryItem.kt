/*
 * Renders one category of a list as a filter pill, tinted with the category's colour and marked
 * selected when it equals the shared filter state. Tapping the pill writes that category into the
 * same state.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.SoundCategory

internal class CategoryItem(
    private val items: List<SoundCategory>,
    private val filterState: MutableState<SoundCategory?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val category = items[index]
        val label = tr(category.displayName)
        val icon = category.icon
        val color = category.tint.getColor()
        val selected = filterState.value == category
        // Writing to the shared MutableState makes every pill that reads it recompose with the new
        // selection.
        FilterPill(label, icon, color, selected) { filterState.value = category }
    }
}
