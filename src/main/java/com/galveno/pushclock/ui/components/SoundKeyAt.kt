/*
 * Maps a list index to the key of the alarm sound stored there.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.models.AlarmSound

internal class SoundKeyAt(
    private val key: (AlarmSound) -> Any,
    private val items: List<AlarmSound>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
