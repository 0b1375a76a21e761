package com.galveno.pushclock.models

import kotlinx.serialization.Serializable

@Serializable
data class AlarmSound(val rawValue: String) {

    /**
     * The form the custom-sound screens build: a [GROUP_CUSTOM] sound stores its id as
     * custom(id); its display name lives in the CustomSound entry, not here.
     */
    constructor(id: String, name: String, group: String) :
        this(if (group == GROUP_CUSTOM) "$CUSTOM_PREFIX$id" else id)

    companion object {
        const val CUSTOM_PREFIX = "custom:"
        const val LEGACY_RANDOM_VALUE = "random"
        const val GROUP_CUSTOM = "custom"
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
