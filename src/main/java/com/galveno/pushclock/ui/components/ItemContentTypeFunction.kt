package com.galveno.pushclock.ui.components

// Maps a lazy list index to the content type of the item at that index
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A boxed index is truncated, e.g. 2.0 becomes 2; out-of-range indices throw.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    operator fun invoke(index: Int): Any? = contentType(items[index])
}
