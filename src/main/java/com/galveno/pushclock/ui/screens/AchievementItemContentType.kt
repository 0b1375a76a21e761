/*
 * Turns a content-type function that takes an item into one that takes an index, by looking the
 * item up in items.
 */
package com.galveno.pushclock.ui.screens

private class AchievementItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
