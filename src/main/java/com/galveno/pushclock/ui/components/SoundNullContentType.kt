/*
 * Content-type function that gives every alarm sound the same null type.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.models.AlarmSound

internal object SoundNullContentType : (AlarmSound) -> Any? {
    override fun invoke(sound: AlarmSound) = null
}
