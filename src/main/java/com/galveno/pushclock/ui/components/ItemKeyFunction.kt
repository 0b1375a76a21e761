package com.galveno.pushclock.ui.components

// Maps a lazy list index to the key of the item at that index
class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A non-Number index throws ClassCastException, and an out-of-range index throws from items.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    operator fun invoke(index: Int): Any? = key(items[index])
}
