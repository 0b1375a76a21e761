/*
 * Maps a list index to the content type of the alarm sound there.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.models.AlarmSound

internal class SoundContentTypeAt(
    private val contentType: (AlarmSound) -> Any?,
    private val items: List<AlarmSound>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
