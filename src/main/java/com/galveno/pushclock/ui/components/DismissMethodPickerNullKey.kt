package com.galveno.pushclock.ui.components

/**
 * Null content type callbacks for the LazyListScope DSL.
 */
internal val dismissMethodPickerNullKey = object : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
