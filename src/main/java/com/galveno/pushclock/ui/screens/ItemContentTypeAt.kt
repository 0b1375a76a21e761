/*
 * Turns a per-item content type function into one taking a list index.
 */
package com.galveno.pushclock.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
