package com.galveno.pushclock.models

import kotlinx.serialization.Serializable

@Serializable
data class AlarmSound(val rawValue: String) {

    companion object {
        const val CUSTOM_PREFIX = "custom:"
        const val LEGACY_RANDOM_VALUE = "random"
        val DEFAULT = AlarmSound("Alarm Clock Old Ringtone")
        val ONBOARDING_DEFAULT = AlarmSound("Alarm Clock Old Ringtone")

        fun custom(id: String) = AlarmSound("$CUSTOM_PREFIX$id")
    }

    /**
     * Custom sounds skip the catalog lookup and share one label.
     */
    val displayName: String
        get() = if (isCustom) "Custom Sound" else AlarmSoundCatalog.displayNameFor(rawValue)

    val isCustom: Boolean
        get() = rawValue.startsWith(CUSTOM_PREFIX)

    /**
     * custom("abc") stores "custom:abc", which gives customId "abc"; non-custom values give null.
     */
    val customId: String?
        get() = if (isCustom) rawValue.removePrefix(CUSTOM_PREFIX) else null
}
