/*
 * Maps a list index to the content type of the category stored at that position.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.models.SoundCategory

internal class CategoryContentTypeAt(
    private val contentType: (SoundCategory) -> Any?,
    private val items: List<SoundCategory>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
