package com.galveno.pushclock.ui.components

/**
 * LazyList items() key lambda: maps an index to the key of the item at that index.
 */
internal class DismissMethodPickerKeyLambda(
    private val key: (com.galveno.pushclock.models.DismissMethod) -> Any,
    private val items: List<com.galveno.pushclock.models.DismissMethod>,
) : (Int) -> Any {
    /**
     * The key for a position; LazyList requires keys to be unique across all items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
