package com.galveno.pushclock.ui.components

// Default content type for lazy list items: always null
object NullItemKeyFunction : (Any?) -> Void? {
    /**
     * Every item maps to null, so all items share one value.
     */
    override fun invoke(item: Any?): Void? = null
}
