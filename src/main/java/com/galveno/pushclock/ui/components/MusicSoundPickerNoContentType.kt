package com.galveno.pushclock.ui.components

/**
 * Default `contentType` for [MusicSoundPicker]'s song lists: every item gets `null`.
 */
object MusicSoundPickerNoContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item makes all rows one reusable content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
