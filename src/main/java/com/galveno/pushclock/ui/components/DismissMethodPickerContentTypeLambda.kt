package com.galveno.pushclock.ui.components

/**
 * LazyList items() contentType lambda: maps an index to the content type of the item at that index.
 */
internal class DismissMethodPickerContentTypeLambda(
    private val contentType: (com.galveno.pushclock.models.DismissMethod) -> Any?,
    private val items: List<com.galveno.pushclock.models.DismissMethod>,
) : (Int) -> Any? {
    /**
     * Items sharing a content type let LazyList reuse compositions between them.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
