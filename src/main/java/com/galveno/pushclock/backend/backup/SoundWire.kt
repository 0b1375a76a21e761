package com.galveno.pushclock.backend.backup

import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog
import java.util.UUID

/**
 * Maps between on-device alarm-sound raw values and backup wire values.
 *
 * `custom:<uuid>` values pass through only when the suffix is a valid UUID,
 * iOS built-in ids pass through bare, other known bundled ids (and known
 * iOS sounds unavailable on this device) get the `bundled:` prefix, and
 * anything else, including `random`, collapses to [AlarmSound.DEFAULT].
 */
object SoundWire {

    private const val BUNDLED_PREFIX = "bundled:"

    /** iOS built-in vocal clip ids. */
    private val IOS_BUILTIN_CLIPS = setOf(
        "WOOHOO", "Get Up And Get To Work", "Stop Being Lazy",
        "Snooze Button Won't Work", "Lalala", "Telelele", "Yo Phone Linging",
        "Time For Teletubbies", "You Better Work", "Get Ya Ass Up", "DJ",
        "Southern", "Cornelius", "Victor", "Ms. Harris",
        "Biohazard", "Fire Alarm", "EAS Alarm", "Amber Alert"
    )

    /** iOS built-in ringtone ids. */
    private val IOS_BUILTIN_RINGTONES = setOf(
        "Apex", "Beacon", "Bulletin Board", "By The Seaside", "Chimes", "Circuit",
        "Constellation", "Cosmic", "Crystals", "Duck", "Hillside", "Illuminate",
        "Night Owl", "Opening", "Peak", "Playtime", "Presto", "Radar", "Radiate",
        "Reflection", "Ripples", "Sencha", "Signal", "Silk", "Slow Rise",
        "Stargaze", "Summit", "Timba", "Twinkle", "Uplift", "Waves"
    )

    /** Every iOS built-in's raw id as a bare sync value. */
    private val IOS_BARE_VALUES = IOS_BUILTIN_CLIPS + IOS_BUILTIN_RINGTONES

    /** Fallback wire value for sounds that can't be resolved. */
    private val DEFAULT_WIRE = BUNDLED_PREFIX + AlarmSound.DEFAULT.rawValue

    /** On-device raw sound value -> backend wire string. */
    fun toWire(raw: String): String = when {
        // "random" is never sent; it becomes the bundled default, so a restore never brings random
        // back.
        raw == "random" -> DEFAULT_WIRE
        raw.startsWith("custom:") -> {
            // A custom value whose suffix is not a UUID is replaced by the default instead of
            // being passed through.
            if (isUuid(raw.removePrefix("custom:"))) raw else DEFAULT_WIRE
        }
        // This check runs before the catalog check, so an iOS id that is also bundled is still
        // sent bare.
        raw in IOS_BARE_VALUES -> raw // sent as-is
        AlarmSoundCatalog.bundledIds.contains(raw) -> BUNDLED_PREFIX + raw
        // Unavailable iOS sounds get the prefix too; fromWire strips it, which restores the bare
        // iOS id.
        raw in AlarmSoundCatalog.unavailableIosSounds -> BUNDLED_PREFIX + raw
        else -> DEFAULT_WIRE
    }

    /** Backend wire string -> on-device raw sound value. */
    fun fromWire(raw: String): String = when {
        raw == "random" -> AlarmSound.DEFAULT.rawValue
        raw.startsWith("custom:") -> raw
        // For example, "bundled:X" becomes "X". Bare iOS ids and unknown values fall to the else
        // branch and are returned unchanged.
        raw.startsWith(BUNDLED_PREFIX) -> raw.removePrefix(BUNDLED_PREFIX)
        else -> raw
    }

    /**
     * A malformed suffix makes UUID.fromString throw, and runCatching turns that into false.
     */
    private fun isUuid(value: String): Boolean =
        runCatching { UUID.fromString(value) }.isSuccess
}
