package com.galveno.pushclock.ui.components

/**
 * Item `contentType` for [MusicSoundPicker]'s song lists: applies [contentType] to the
 * item at the given index.
 */
class MusicSoundPickerContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items; out-of-range indexes throw here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
