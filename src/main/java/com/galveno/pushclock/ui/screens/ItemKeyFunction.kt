/*
 * Wraps a per-item key lambda so callers fetch keys by list index.
 */
package com.galveno.pushclock.ui.screens

class ItemKeyFunction<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
