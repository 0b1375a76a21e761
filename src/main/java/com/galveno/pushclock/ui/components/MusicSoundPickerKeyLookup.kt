package com.galveno.pushclock.ui.components

/**
 * Item key for [MusicSoundPicker]'s song lists: applies [key] to the item at the given index.
 */
class MusicSoundPickerKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Keys must be unique across items, since Compose lazy lists reject duplicates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
