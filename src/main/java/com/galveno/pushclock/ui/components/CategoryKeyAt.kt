/*
 * Maps a list index to the key computed for the category at that position.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.models.SoundCategory

internal class CategoryKeyAt(
    private val key: (SoundCategory) -> Any,
    private val items: List<SoundCategory>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
