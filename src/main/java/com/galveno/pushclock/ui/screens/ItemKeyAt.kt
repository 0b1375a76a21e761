/*
 * Turns a per-item key function into one taking a list index.
 */
package com.galveno.pushclock.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = key(items[index])
}
