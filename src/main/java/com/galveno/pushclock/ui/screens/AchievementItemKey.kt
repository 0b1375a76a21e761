/*
 * Turns a key function that takes an item into one that takes an index, by reading items at that
 * index first.
 */
package com.galveno.pushclock.ui.screens

private class AchievementItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
