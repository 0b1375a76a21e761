/*
 * Turns a span function that takes an item into the index-based form a lazy grid calls, looking
 * the item up in items and passing the span scope through unchanged.
 */
package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class AchievementItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws here.
        return span.invoke(scope, items[index])
    }
}
