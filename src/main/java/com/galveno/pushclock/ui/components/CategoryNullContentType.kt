/*
 * Content-type function that gives every category the same null type.
 */
package com.galveno.pushclock.ui.components

import com.galveno.pushclock.models.SoundCategory

internal object CategoryNullContentType : (SoundCategory) -> Any? {
    override fun invoke(category: SoundCategory) = null
}
